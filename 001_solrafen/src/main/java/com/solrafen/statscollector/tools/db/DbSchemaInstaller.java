/*
 * Creates, recreates or migrates the stats-collector database schema over one JDBC connection that
 * the constructor opens with auto-commit off. Each public action goes through execute, which runs
 * the drop, create or migration steps, commits on success, rolls back on any exception and closes
 * the connection in every case, so an instance serves a single action. Creation runs the create
 * script and then stamps the version table. Migration reads the stored schema version, builds a
 * chain of per-step script handlers up to the target version, runs them in order and stamps the
 * table again. Prompts go through userConfirmation unless quiet mode is on.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.common.util.Console;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.Version;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.datastore.DbTables;
import com.solrafen.statscollector.tools.AdminAppConstants;
import com.castify.common.util.ArraysHelper;
import com.castify.common.util.ClassHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stats-collector database installer. Creates the database
 * and populates it with the necessary tables and indexes.
 *
 * When running in command-line mode, the target JDBC connect string
 * and credentials has to captured from persistence.xml.
 * Note that the target database specified in the connect string will
 * not exist, so we need to strip away the DB name, otherwise the
 * connection establishment would fail.
 *
 */
public class DbSchemaInstaller
{
  /**
   * Chooses which steps execute runs; RECREATE is a drop followed by the same path as CREATE.
   */
  private enum Action
  {
    CREATE,
    MIGRATE,
    RECREATE
  }

  private static final Logger LOG = LoggerFactory.getLogger(DbSchemaInstaller.class);

  /**
   * Overwritten in initConnection with the name taken out of the JDBC URL; all SQL here qualifies
   * tables with this name because the connection itself names no database.
   */
  private String       m_DbName = "solrafen_stats_collector";
  private DataSource   m_DataSource;
  /**
   * Closed by execute after the first action, so this instance cannot run a second action on it.
   */
  private Connection   m_Connection;
  private ApplicationPaths m_AppPaths;
  private final DbSchemaInstallerOptions m_Options;
  private StrippedDbDataSourceProvider   m_JdbcDataSourceProvider;
  private StatsCollectorConfig m_Config;


  //----------------------------------------------------------------------------------------------
  public DbSchemaInstaller() throws Exception
  {
    this(new DbSchemaInstallerOptions());
  }
  //----------------------------------------------------------------------------------------------
  public DbSchemaInstaller(DbSchemaInstallerOptions p_Options) throws Exception
  {
    m_Options = p_Options;
    // The connection is opened here, so constructing an installer already needs a reachable
    // database server.
    initConnection();
  }
  //----------------------------------------------------------------------------------------------
  private void initConnection() throws Exception
  {
    DbSchemaInstallerFactory factory = new DbSchemaInstallerFactory(m_Options.getPersistenceUnit());
    // The factory binds the provider and the DataSource to one singleton, so the DataSource
    // fetched next comes from the same provider whose URL had the database name removed.
    m_JdbcDataSourceProvider = factory.getInstance(StrippedDbDataSourceProvider.class);
    m_DbName = m_JdbcDataSourceProvider.getDbName();
    m_DataSource = factory.getInstance(DataSource.class);
    m_AppPaths = factory.getInstance(ApplicationPaths.class);
    m_Connection = m_DataSource.getConnection();
    // Auto-commit is off so that execute can commit the steps of an action together or roll them
    // back.
    m_Connection.setAutoCommit(false);
    m_Config = factory.getInstance(StatsCollectorConfig.class);
  }
  //----------------------------------------------------------------------------------------------
  public void destroy()
  {
    // Releases the provider only; the connection is closed by execute, not here.
    if (m_JdbcDataSourceProvider != null)
      m_JdbcDataSourceProvider.destroy();
  }
  //----------------------------------------------------------------------------------------------
  public void createDatabase() throws Exception
  {
    execute(Action.CREATE);
  }
  //----------------------------------------------------------------------------------------------
  public void recreateDatabase() throws Exception
  {
    execute(Action.RECREATE);
  }
  //----------------------------------------------------------------------------------------------
  public void migrateDatabase() throws Exception
  {
    execute(Action.MIGRATE);
  }
  //----------------------------------------------------------------------------------------------
  private void execute(Action p_Action) throws Exception
  {
    try
    {
      // CREATE and RECREATE leave the switch and reach createDatabaseImpl. MIGRATE commits and
      // returns inside the try, so the finally block still closes the connection.
      switch (p_Action)
      {
        case CREATE:
        {
          break;
        }
        case RECREATE:
        {
          userConfirmation("Recreating database '%s' for %s.\n" +
                           "WARNING: this will delete all data currently stored in that database!\n" +
                           "Do you want to continue? (y/n) ", m_DbName, getConnectionInfo());
          // The user has already confirmed the whole recreate, so quiet mode suppresses the
          // separate drop and create prompts that follow; this changes the shared options object
          // for the rest of the run.
          m_Options.setQuietMode(true);
          dropDatabaseImpl();
          break;
        }
        case MIGRATE:
        {
          migrateSchemaImpl();
          m_Connection.commit();
          return;
        }
        default:
        {
          return;
        }
      }
      createDatabaseImpl();
      m_Connection.commit();
    }
    catch (Exception ex)
    {
      // Also catches CancelledByUserException, so declining a prompt rolls back and passes the
      // cancellation on to the caller.
      JdbcHelper.rollback(m_Connection);
      throw ex;
    }
    finally
    {
      JdbcHelper.close(m_Connection);
    }
  }
  //----------------------------------------------------------------------------------------------
  private void createDatabaseImpl() throws Exception
  {
    userConfirmation("Creating database '" + m_DbName + "'");

    LOG.warn("Creating database '" + m_DbName + "'...");
    // The database gets UTF-8 as its default character set before the create script runs against
    // it.
    execSql("CREATE DATABASE `" + m_DbName + "` DEFAULT CHARACTER SET utf8");
    LOG.warn(AdminAppConstants.MSG_COMPLETED);

    // The create script fills the new database, and updateVersion then records the target schema
    // version so that a later migrate starts from it.
    new DbCreateScriptHandler(m_Options, m_DbName, m_AppPaths).execute(m_Connection);
    updateVersion();
  }
  //----------------------------------------------------------------------------------------------
  private void dropDatabaseImpl() throws Exception
  {
    userConfirmation("Dropping database '" + m_DbName + "'");

    LOG.warn("Dropping existing database '" + m_DbName + "'...");
    execSql("DROP DATABASE IF EXISTS `" + m_DbName + "`");
    LOG.warn(AdminAppConstants.MSG_COMPLETED);
  }
  //----------------------------------------------------------------------------------------------
  private void migrateSchemaImpl() throws Exception
  {
    long currentSchemaVersion = getSchemaVersion();

    // Equal versions mean nothing to do; a stored -1 (1.x database) goes on to migration, while 0
    // (no recognizable schema) is rejected.
    if (currentSchemaVersion == m_Options.getSchemaVersion())
    {
      LOG.warn("The database '" + m_DbName + "' is up to date (version: "
      + m_Options.getSchemaVersion() + ")");
      return;
    }
    else if (currentSchemaVersion == 0)
    {
      throw new SQLException("Unable to determine the database schema version - " +
                             "The database does not seem to contain a valid stats-collector schema");
    }

    userConfirmation("Migrating database '" + m_DbName + "' from version [" + currentSchemaVersion + "] to [" +
                     m_Options.getSchemaVersion() + "]");


    LOG.warn("Migrating database '" + m_DbName + "' from version [" + currentSchemaVersion + "] to ["
             + m_Options.getSchemaVersion() + "] ...");

    ArrayList<DbScriptHandler> handlers = getMigrationScriptHandlers(currentSchemaVersion);

    // The list is empty when the stored version is above the target, e.g. stored 7 with target 5,
    // because the step loop in getMigrationScriptHandlers then never runs.
    if (handlers.isEmpty())
      throw new Exception("No migration scripts found!");


    // Handlers run in version order on the shared connection; the first failure stops the loop,
    // and execute then rolls back.
    for (DbScriptHandler handler: handlers)
      handler.execute(m_Connection);

    updateVersion();
    LOG.warn("Done.");
  }
  //----------------------------------------------------------------------------------------------
  private ArrayList<DbScriptHandler> getMigrationScriptHandlers(long p_CurrentSchemaVersion) throws Exception
  {
    ArrayList<DbScriptHandler> handlers = new ArrayList<DbScriptHandler>();

    long i = p_CurrentSchemaVersion;

    // a 1.x database is first migrated to version 6
    if (i == -1)
    {
      handlers.add(new DbMigrateScriptHandlerBranch1_0To6(m_Options, m_DbName, m_AppPaths, m_Config));
      // Continuing from 6 means that a 1.x database with target 8 gets the branch handler followed
      // by the 6To7 and 7To8 steps.
      i = 6;
    }

    // One handler per step from i to i+1; for example, stored version 3 with target 5 gives steps
    // 3To4 and 4To5.
    for (; i < m_Options.getSchemaVersion(); i++)
    {
      DbScriptHandler handler;

      try
      {
        String packageName = ClassHelper.getPackageName(getClass());
        // A step-specific class is looked up by name in this class's package, e.g.
        // DbMigrateScriptHandler3To4, and it needs a constructor that takes the options, the
        // database name and the application paths.
        String className = packageName + ".DbMigrateScriptHandler" + i + "To" + (i+1);
        Class<?> clazz = Class.forName(className);

        handler = (DbScriptHandler)clazz.getConstructor(DbSchemaInstallerOptions.class, String.class,
          ApplicationPaths.class).newInstance(m_Options, m_DbName, m_AppPaths);
      }
      catch (ClassNotFoundException ex)
      {
        // Only a missing class falls back to the generic handler for that step; a class without
        // the expected constructor makes getConstructor throw, which aborts the migration.
        handler = new DbMigrateScriptHandler(i, (i+1), m_Options, m_DbName, m_AppPaths);
      }
      handlers.add(handler);
    }
    return handlers;
  }
  //----------------------------------------------------------------------------------------------
  private void execSql(String... p_Sql) throws SQLException
  {
    // Runs the statements in order on one Statement; the first failure stops the rest, and the new
    // exception's message holds both the driver error and the SQL text.
    Statement stmt = m_Connection.createStatement();

    try
    {
      for (String query : p_Sql)
      {
        LOG.debug("exec: " + query);
        try
        {
          stmt.executeUpdate(query);
        }
        catch (SQLException ex)
        {
          throw new SQLException("[" + ex.getMessage() + "] when executing [" + query + "]");
        }
      }
    }
    finally
    {
      stmt.close();
    }
  }
  //----------------------------------------------------------------------------------------------
  /**
   * looks up the current db schema version.
   *
   * @throws SQLException if a fatal error unrelated to invalid schema version occured.
   */
  private long getSchemaVersion() throws SQLException
  {
    // FOR UPDATE keeps the version row locked until execute commits or rolls back, because
    // auto-commit is off.
    String query = "SELECT SCHEMA_VERSION FROM `" + m_DbName + "`."
      + DbTables.SC_VERSION + " for update"; // lock table

    ResultSet rs = null;
    Statement stmt = m_Connection.createStatement();
    try
    {
      rs = stmt.executeQuery(query);
      if (rs.next())
      {
        return rs.getLong(1);
      }
      // A version table that exists but is empty is reported as 0, the same as no schema at all.
      return 0;
    }
    catch (SQLException ex)
    {
      // fall through to below
    }
    finally
    {
      JdbcHelper.close(rs);
      JdbcHelper.close(stmt);
    }

    // The version could not be determined - check if this is an old 1.x
    // database. If we find it's a 1.x db, set the version to -1.
    // Otherwise assume the db has no valid schema at all and set the version to 0.

    query = "SELECT * FROM `" + m_DbName + "`.c_configurations LIMIT 1";
    rs = null;
    stmt = m_Connection.createStatement();
    try
    {
      rs = stmt.executeQuery(query);
      // A successful query is enough to mark a 1.x database; its rows are never read.
      return -1;
    }
    catch (SQLException ex)
    {
      return 0;
    }
    finally
    {
      JdbcHelper.close(rs);
      JdbcHelper.close(stmt);
    }
  }
  //----------------------------------------------------------------------------------------------
  private void updateVersion() throws SQLException
  {
    String query;
    Date currentTs = new Date(System.currentTimeMillis());

    String[] cols = new String[] {"schema_version",
                                  "updated_at",
                                  "app_version"};

    // The first pass updates the existing version row; if no row changed, the next pass inserts
    // one with created_at added, so a new database gets its row and an existing row keeps its
    // creation time.
    boolean isUpdate = true;
    while (true) // loop at most 2 times
    {
      if (isUpdate)
        query = JdbcHelper.createUpdateQuery("`" +  m_DbName + "`." + DbTables.SC_VERSION,
                                             cols);
      else
        query = JdbcHelper.createInsertQuery("`" + m_DbName + "`." + DbTables.SC_VERSION,
                                             (String[])ArraysHelper.add(new String[] {"created_at"},
                                                                        cols));

      PreparedStatement stmt = m_Connection.prepareStatement(query);
      int idx = 1;
      int count;
      try
      {
        // The bind order assumes the generated query puts created_at first for an insert, followed
        // by schema_version, updated_at and app_version in the order of cols.
        if (!isUpdate)
          stmt.setTimestamp(idx++, JdbcHelper.toTimestamp(currentTs));
        stmt.setLong(idx++, m_Options.getSchemaVersion());
        stmt.setTimestamp(idx++, JdbcHelper.toTimestamp(currentTs));
        stmt.setString(idx++, Version.VERSION);
        count = stmt.executeUpdate();
      }
      finally
      {
        JdbcHelper.close(stmt);
      }

      // An update that changed exactly one row ends the loop; any other count switches to insert.
      if (count == 1)
        break;

      isUpdate = false;
    }
  }
  //----------------------------------------------------------------------------------------------
  private void userConfirmation(String p_ActionDescription) throws CancelledByUserException
  {
    userConfirmation("%s for %s - do you want to continue? (y/n) ", p_ActionDescription, getConnectionInfo());
  }
  //----------------------------------------------------------------------------------------------
  private void userConfirmation(String p_Format, Object... p_Args) throws CancelledByUserException
  {
    // Quiet mode answers yes to every prompt.
    if (m_Options.isQuietMode())
      return;

    String res = Console.INSTANCE.readLine(p_Format, p_Args);

    // Only y or Y confirms; any other answer, including an empty line, cancels the action.
    if (res.equalsIgnoreCase("y"))
      return;

    throw new CancelledByUserException();
  }
  //----------------------------------------------------------------------------------------------
  protected String getConnectionInfo()
  {
    // Prompts include this text so the user sees which server is about to be changed.
    return m_JdbcDataSourceProvider.getConnectionInfo();
  }
  //----------------------------------------------------------------------------------------------
}
