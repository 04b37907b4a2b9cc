/*
 * Migrates from start version -1 to schema 6. Once the script creates sc_nodes_poll_config, it
 * fills that table from the old nodes table. Each polled node is copied with its host, port, user,
 * SSL flag and timestamps. Its stored password is decrypted with the salt-based decryptor and,
 * when password encryption is enabled in the configuration, re-encrypted with the keystore-backed
 * PasswordManager before insertion.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.security.PasswordManager;
import com.solrafen.statscollector.security.SecurityConfig;
import com.solrafen.statscollector.tools.db.faspex.FaspexPasswordDecryptor;
import com.solrafen.statscollector.tools.db.faspex.FaspexSecret;
import com.castify.common.slf4j.LogHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specific handler that handles migration from version 1.0 into 6.
 */
public class DbMigrateScriptHandlerBranch1_0To6 extends DbMigrateScriptHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DbMigrateScriptHandlerBranch1_0To6.class);

  private StatsCollectorConfig m_Config;
  private ApplicationPaths m_AppPaths;

  public DbMigrateScriptHandlerBranch1_0To6(DbSchemaInstallerOptions p_Options,
                                           String p_DbName,
                                           ApplicationPaths p_AppPaths,
                                           StatsCollectorConfig p_Config
                                           )
          throws FileNotFoundException, IOException, Exception {
    super(-1, 6, p_Options, p_DbName, p_AppPaths);
    m_Config = p_Config;
    m_AppPaths = p_AppPaths;
  }

  @Override
  protected void postQueryExecute(Connection p_Connection, String p_Query) throws SQLException {
    // Runs the copy right after the CREATE TABLE statement, so the table exists and later script
    // statements already see its rows.
    if (p_Query.contains("CREATE TABLE `sc_nodes_poll_config`"))
      fillScNodesPollConfig(p_Connection);
  }

  /**
   * Binds a typed SQL NULL when the value is null and the string otherwise; setTimestamp below
   * does the same for timestamps.
   */
  private void setVarchar(String p_Val, PreparedStatement p_St, int p_Idx) throws SQLException {
    if (p_Val == null) {
      p_St.setNull(p_Idx, Types.VARCHAR);
    } else {
      p_St.setString(p_Idx, p_Val);
    }
  }

  private void setTimestamp(Timestamp p_Val, PreparedStatement p_St, int p_Idx) throws SQLException {
    if (p_Val == null){
      p_St.setNull(p_Idx, Types.TIMESTAMP);
    } else {
      p_St.setTimestamp(p_Idx, p_Val);
    }
  }

  private void fillScNodesPollConfig(Connection p_Connection) throws SQLException {
    // Commits the preceding statements before the inserts begin.
    p_Connection.commit();
    LOG.warn("Filling sc_nodes_poll_config...");
    PreparedStatement insertStmt = null;
    Statement selectNodesStmt = null;
    ResultSet rs = null;
    try {
      // UUID() is evaluated by the database, so each inserted row gets its own ref_uuid. The seven
      // placeholders are bound in column order below.
      insertStmt = p_Connection.prepareStatement("INSERT INTO `sc_nodes_poll_config`" +
              " ( `ref_uuid`, `host_name`, `user_name`, `encrypted_password`, `port`, `use_https`, `created_at`, `updated_at`)" +
              " VALUES(UUID(), ?, ?, ?, ?, ?, ?, ?);");

      selectNodesStmt =  p_Connection.createStatement();

      try {
        rs = selectNodesStmt.executeQuery(
          "SELECT host, api_port, api_username, encrypted_api_password, salt, `ssl`,created_at, updated_at "+
            "FROM `nodes` WHERE should_poll=1");
      } catch (SQLException ex) {
        // Only the unknown-column (42S22) and unknown-table (42S02) states lead to the fallback
        // query; any other error aborts the migration.
        if (!("42S22".equals(ex.getSQLState()) || "42S02".equals(ex.getSQLState())))
          throw ex;

        // the should_poll column or the "nodes" table may not exist,
        // try alternative query
        try {
          rs = selectNodesStmt.executeQuery(
            "SELECT host, api_port, api_username, encrypted_api_password, salt, `ssl`,created_at, updated_at "+
              "FROM `nodes` WHERE type='StorageNode'");
        } catch (SQLException ex2) {
          // ignoring, no such table
          if (!("42S02".equals(ex2.getSQLState())))
            throw ex2;
          // With no nodes table at all, nothing is copied and the method returns, and finally
          // still closes the statements.
          return;
        }
      }

      while (rs.next()){
        int idx = 1;
        String hostname = rs.getString(idx++);
        // getInt returns 0 for SQL NULL, so a missing port or ssl value is inserted as 0.
        int port = rs.getInt(idx++);
        String username = rs.getString(idx++);
        String pwd = rs.getString(idx++);
        String salt = rs.getString(idx++);
        int ssl = rs.getInt(idx++);
        Timestamp createdAt = rs.getTimestamp(idx++);
        Timestamp updatedAt = rs.getTimestamp(idx++);

        String decPwd;
        if (pwd != null) {
          decPwd = null;
          FaspexSecret faspexSecret = new FaspexSecret.Default(m_AppPaths);
          FaspexPasswordDecryptor passwordDecryptor = new FaspexPasswordDecryptor(faspexSecret);

          try{
            // A failed decryption is only logged. decPwd stays null, so the original encrypted
            // value is copied unchanged.
            decPwd = passwordDecryptor.decrypt(pwd, salt);
          }catch (Exception ex) {
            LOG.warn("Cannot decrypt password for host [" + hostname + "]", ex);
          }

          // Re-encryption needs a decrypted password, a username and encryption enabled; otherwise
          // pwd keeps the value read from the row.
          if (decPwd != null && username != null && m_Config.isPasswordEncryptionEnabled()){
            try{
              SecurityConfig securityConfig = new SecurityConfig.FromKeystore(m_AppPaths);
              PasswordManager passwordManager = new PasswordManager(securityConfig);
              pwd = passwordManager.encrypt(decPwd);
            }catch (Exception ex) {
              LogHelper.warn(LOG, "Cannot encrypt password for host [" + hostname + "]", ex);
              // This is an unchecked exception, so execute does not wrap it as an SQLException and
              // the whole migration stops.
              throw new IllegalArgumentException("Invalid encryption of password", ex);
            }
          }
        }

        // The binding order hostname, username, pwd, port, ssl, created and updated must match the
        // column list of the INSERT.
        idx = 1;
        setVarchar(hostname, insertStmt, idx++);
        setVarchar(username, insertStmt, idx++);
        setVarchar(pwd, insertStmt, idx++);
        insertStmt.setInt(idx++, port);
        insertStmt.setInt(idx++, ssl);
        setTimestamp(createdAt, insertStmt, idx++);
        setTimestamp(updatedAt, insertStmt, idx++);
        insertStmt.execute();
      }

    }finally {
      // Closes both statements whether the copy succeeds, fails or returns early.
      JdbcHelper.close(insertStmt);
      JdbcHelper.close(selectNodesStmt);
    }
  }

}
