/*
 * Creates a fresh schema from the versioned create script. The constructor loads the script up
 * front, and execute later runs its statements in order on the connection it is given.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.tools.AdminAppConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB script handler for creating the schema.
 */
public class DbCreateScriptHandler implements DbScriptHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DbCreateScriptHandler.class);

  private String[] m_Script;
  private String m_DbName;
  private String m_Filename;

  public DbCreateScriptHandler(DbSchemaInstallerOptions p_Options, String p_DbName, ApplicationPaths p_AppPaths)
          throws FileNotFoundException, IOException, Exception {
    m_DbName = p_DbName;
    // For example, schema version 5 gives sc_schema_v5.sql.
    m_Filename = "sc_schema_v" + p_Options.getSchemaVersion() + ".sql";
    m_Script = DbScriptHelper.loadScript(p_Options, m_Filename, m_DbName, p_AppPaths);
  }

  @Override
  public void execute(Connection p_Connection) throws SQLException {
    LOG.warn("Creating schema for database '" + m_DbName + "' from [" + m_Filename + "]");
    Statement stmt = p_Connection.createStatement();
    try {
      // Statements run one by one on a single Statement, and the first failure stops the loop.
      for(String query: m_Script) {
        LOG.debug(query);
        try {
          stmt.executeUpdate(query);
        } catch(SQLException ex) {
          // Rethrown with the failing query appended, so the log shows which statement broke.
          throw new SQLException("[" + ex.getMessage() + "] when executing [" + query + "]");
        }
      }
    } finally {
      // Closed in finally so a failing statement does not leave it open.
      stmt.close();
    }

    LOG.warn(AdminAppConstants.MSG_COMPLETED);
  }

}
