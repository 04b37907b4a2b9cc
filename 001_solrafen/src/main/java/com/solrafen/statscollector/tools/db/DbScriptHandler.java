package com.solrafen.statscollector.tools.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DbScriptHandler is a generic interface for handling a database change script.
 */
public interface DbScriptHandler
{
  /**
   * Executes the script for this handler, e.g. create database and populate it with data
   * of a certain version.
   *
   * @param p_Connection JDBC database connecion
   * @throws SQLException if an error occurs
   */
  public void execute(Connection p_Connection) throws SQLException;
}
