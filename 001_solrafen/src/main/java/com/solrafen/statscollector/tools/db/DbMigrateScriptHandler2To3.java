/*
 * Migrates the schema from version 2 to 3. Right after the script adds the ref_uuid column, it
 * gives every sc_nodes_poll_config row lacking a value its own random UUID.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.statscollector.ApplicationPaths;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migration handler from version 2 to version 3.
 */
public class DbMigrateScriptHandler2To3 extends DbMigrateScriptHandler {
  private static final Logger LOG = LoggerFactory.getLogger(DbMigrateScriptHandler2To3.class);

  public DbMigrateScriptHandler2To3(DbSchemaInstallerOptions p_Options, String p_DbName, ApplicationPaths p_AppPaths) throws FileNotFoundException,
                                                                                                                             IOException,
                                                                                                                             Exception {
    super(2, 3, p_Options, p_DbName, p_AppPaths);
  }

  @Override
  protected void postQueryExecute(Connection p_Connection, String p_Query) throws SQLException {
    // Matched on statement text, so the SQL file must keep this exact fragment or the backfill is
    // skipped.
    if (p_Query.contains("ADD COLUMN `ref_uuid`"))
      addRefUuids(p_Connection);
  }

  private void addRefUuids(Connection p_Connection) throws SQLException {
    // Commits the schema change made so far before the backfill starts.
    p_Connection.commit();
    LOG.warn("Adding ref_uuid values to entries in sc_nodes_poll_config...");

    // limit 1 updates a single row per call, so each row gets a distinct UUID rather than one
    // value shared by all rows.
    PreparedStatement stmt = p_Connection.prepareStatement("update sc_nodes_poll_config set ref_uuid=? where ref_uuid is null or ref_uuid='' limit 1");

    int count = 0;
    int total = 0;
    try {
      // For example, three rows missing a value give update counts of 1, 1, 1 and then 0, which
      // ends the loop with total 3.
      do {
        stmt.setString(1, UUID.randomUUID().toString());
        count = stmt.executeUpdate();
        total += count;
      } while (count > 0);
    } finally {
      stmt.close();
    }
    p_Connection.commit();
    LOG.warn("Updated " + total + " rows.");
  }

}
