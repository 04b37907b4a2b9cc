/*
 * Holds the schema installer's command-line options, which JCommander fills from the annotated
 * fields, with defaults for anything not given; the installer, its factory and the script loader
 * read them.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.statscollector.datastore.DbTables;
import com.beust.jcommander.Parameter;

public class DbSchemaInstallerOptions
{
  /**
   * The installer also sets this to true during a recreate, after the user has confirmed it.
   */
  @Parameter(names = "--quiet", description = "Do not prompt for user input - answer all questions with 'yes'")
  private boolean m_QuietMode = false;

  /**
   * Target version for migration, and the value written to the version table after a create or
   * migrate.
   */
  @Parameter(names = "--version", description = "The target version of the schema. If ommitted, the latest version will be used.", hidden=true)
  private long m_SchemaVersion = DbTables.SCHEMA_VERSION;

  /**
   * A relative directory is resolved against the installation path when scripts are loaded.
   */
  @Parameter(names = "--script-dir", description = "The directory where DB scripts are located", hidden = true)
  private String m_ScriptDir = "dbscripts/mysql/";

  /**
   * Null unless given, in which case the factory keeps the configured persistence unit.
   */
  @Parameter(names = "--persistence-unit", description = "The persistence unit from persistence.xml to use.", hidden = true)
  private String m_PersistenceUnit;

  public void setSchemaVersion(long p_SchemaVersion)
  {
    m_SchemaVersion = p_SchemaVersion;
  }

  public long getSchemaVersion()
  {
    return m_SchemaVersion;
  }

  public String getPersistenceUnit()
  {
    return m_PersistenceUnit;
  }

  public void setPersistenceUnit(String p_PersistenceUnit)
  {
    m_PersistenceUnit = p_PersistenceUnit;
  }

  public String getScriptDir()
  {
    return m_ScriptDir;
  }

  public void setScriptDir(String p_ScriptDir)
  {
    m_ScriptDir = p_ScriptDir;
  }


  public boolean isQuietMode()
  {
    return m_QuietMode;
  }

  public void setQuietMode(boolean p_QuietMode)
  {
    m_QuietMode = p_QuietMode;
  }
}
