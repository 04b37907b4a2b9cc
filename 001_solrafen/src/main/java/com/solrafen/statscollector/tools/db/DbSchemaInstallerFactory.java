/*
 * Supplies the installer's objects through the shared tools factory's Guice setup, adjusted for
 * schema installation. createGuiceModule overrides the base module so that one
 * StrippedDbDataSourceProvider singleton acts as the JdbcDataSourceProvider and also produces the
 * DataSource, which connects without a database name. createConfig turns off the database
 * connectivity check, since the target database may not exist yet, and applies the persistence
 * unit given on the command line when there is one.
 */
package com.solrafen.statscollector.tools.db;

import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.datastore.JdbcDataSourceProvider;
import com.solrafen.statscollector.tools.ToolsFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.util.Modules;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Tools factory for the database schema installer.
 */
public class DbSchemaInstallerFactory extends ToolsFactory
{
  //-----------------------------------------------------------------------------------------------
  private final String m_PersistenceUnit;

  //-----------------------------------------------------------------------------------------------
  public DbSchemaInstallerFactory(String p_PersistenceUnit)
  {
    // Set before init() because createConfig reads it.
    m_PersistenceUnit = p_PersistenceUnit;
    init();
  }
  //-----------------------------------------------------------------------------------------------
  @Override
  protected Module createGuiceModule()
  {
    Module m = super.createGuiceModule();

    // With Modules.override, the bindings below replace any bindings the base module makes for the
    // same types.
    return Modules.override(m).with
    (
      new GuiceModule()
    );
  }
  //----------------------------------------------------------------------------------------------
  @Override
  protected StatsCollectorConfig createConfig(ApplicationPaths p_ApplicationPaths,
                                             Properties p_Props)
  {
    StatsCollectorConfig config = super.createConfig(p_ApplicationPaths, p_Props);
    config.setCheckDbConnectivityEnabled(false);
    // A null unit keeps the persistence unit from the base configuration.
    if (m_PersistenceUnit != null)
      config.setPersistenceUnit(m_PersistenceUnit);
    return config;
  }
  //-----------------------------------------------------------------------------------------------
  private static class GuiceModule extends AbstractModule
  {
    @Override
    protected void configure()
    {
      // Both bindings below resolve through this singleton, so the provider the installer asks for
      // is the same one that stripped the URL and recorded the database name.
      bind(StrippedDbDataSourceProvider.class).in(Scopes.SINGLETON);
      bind(JdbcDataSourceProvider.class).to(StrippedDbDataSourceProvider.class).in(Scopes.SINGLETON);
      bind(DataSource.class).toProvider(StrippedDbDataSourceProvider.class).in(Scopes.SINGLETON);
    }
  }
  //-----------------------------------------------------------------------------------------------
}
