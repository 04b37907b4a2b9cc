/*
 * Runs one migration script between two schema versions and offers hooks that subclasses override
 * for work that SQL alone cannot do. execute calls preExecute, then for each statement
 * preQueryExecute, the update and postQueryExecute, and finally postExecute. The per-query hooks
 * receive the exact statement text, which subclasses match in order to react after a particular
 * statement.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.statscollector.ApplicationPaths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB script handler for upgrading DB schema.
 */
public class DbMigrateScriptHandler implements DbScriptHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DbMigrateScriptHandler.class);

  /**
   * Protected so subclasses can read the loaded script, the file name and the versions.
   */
  protected String[] m_Script;
  protected String m_DbName;
  protected String m_Filename;
  protected long m_StartSchemaVersion;
  protected long m_TargetSchemaVersion;

  public DbMigrateScriptHandler(long p_StartSchemaVersion,
          long p_TargetSchemaVersion,
          DbSchemaInstallerOptions p_Options,
          String p_DbName,
          ApplicationPaths p_AppPaths)
          throws FileNotFoundException, IOException, Exception {
    m_StartSchemaVersion = p_StartSchemaVersion;
    m_TargetSchemaVersion = p_TargetSchemaVersion;
    m_DbName = p_DbName;
    // For example, versions 2 and 3 give sc_schema_mig_v2_to_v3.sql, and a start of -1 with target
    // 6 gives sc_schema_mig_v-1_to_v6.sql.
    m_Filename = "sc_schema_mig_v" + m_StartSchemaVersion + "_to_v" + m_TargetSchemaVersion + ".sql";
    m_Script = DbScriptHelper.loadScript(p_Options, m_Filename, m_DbName, p_AppPaths);
  }

  @Override
  public void execute(Connection p_Connection) throws SQLException {
    LOG.warn("Running migration script [" + m_Filename + "]");

    preExecute(p_Connection);

    Statement stmt = p_Connection.createStatement();
    try {
      for(String query: m_Script) {
        // The hooks sit inside this try, so an SQLException thrown by them is also reported with
        // the current query text.
        try {
          preQueryExecute(p_Connection, query);
          LOG.debug(query);
          stmt.executeUpdate(query);
          postQueryExecute(p_Connection, query);
        } catch(SQLException ex) {
          throw new SQLException("[" + ex.getMessage() + "] when executing [" + query + "]");
        }
      }
    } finally {
      stmt.close();
    }

    // Reached only when every statement succeeded.
    postExecute(p_Connection);

    LOG.warn("Database successfully migrated.");
  }

  protected void preExecute(Connection p_Connection) throws SQLException {
    LOG.info("Starting migration " + m_StartSchemaVersion + " --> " + m_TargetSchemaVersion + "...");
  }

  protected void postExecute(Connection p_Connection) throws SQLException {
    LOG.info("Migration " + m_StartSchemaVersion + " --> " + m_TargetSchemaVersion + " completed");
  }

  protected void preQueryExecute(Connection p_Connection, String p_Query) throws SQLException {
  }

  protected void postQueryExecute(Connection p_Connection, String p_Query) throws SQLException {
  }
}
