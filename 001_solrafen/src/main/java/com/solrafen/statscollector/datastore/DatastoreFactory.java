/*
 * Supplies a Guice module that wires the statistics datastore to the MySQL implementation and
 * exposes a pooled JDBC DataSource. The datastore, transaction factory and configurator are bound
 * as singletons. The persistence unit name and connectivity-check flag come from the config as
 * named constants for the data source provider.
 */
package com.solrafen.statscollector.datastore;

import com.solrafen.common.jdbc.DbTxFactory;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.datastore.mysql.MySqlDatastoreImpl;
import com.solrafen.statscollector.datastore.mysql.MySqlTxFactory;
import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.name.Names;

import javax.sql.DataSource;

public class DatastoreFactory
{

    public static Module createGuiceModule(StatsCollectorConfig p_Config)
    {
        return new JdbcGuiceModule(p_Config);
    }

    public static class JdbcGuiceModule extends AbstractModule
    {
        private final StatsCollectorConfig m_StatsCollectorConfig;

        public JdbcGuiceModule( StatsCollectorConfig p_StatsCollectorConfig )
        {
            m_StatsCollectorConfig = p_StatsCollectorConfig;
        }

        protected void configure()
        {
            bind( Datastore.class ).to( MySqlDatastoreImpl.class ).in( Scopes.SINGLETON );
            bind( DbTxFactory.class ).to( MySqlTxFactory.class ).in( Scopes.SINGLETON );

            bind(DatastoreConfigurator.class).in( Scopes.SINGLETON );

            // These names must match the @Named constructor parameters of JdbcDataSourceProvider.
            bind( String.class ).annotatedWith( Names.named( "JdbcDataSourceProvider.PersistenceUnit" )).toInstance(
                m_StatsCollectorConfig.getPersistenceUnit() );
            bind( Boolean.class ).annotatedWith( Names.named( "JdbcDataSourceProvider.CheckDbConnectivity" )).toInstance(
                m_StatsCollectorConfig.isCheckDbConnectivityEnabled() );
            bind( JdbcDataSourceProvider.class ).in( Scopes.SINGLETON );
            // With a single provider instance, the pool is created once and its connectivity check
            // runs at most once.
            bind( DataSource.class ).toProvider( JdbcDataSourceProvider.class ).in( Scopes.SINGLETON );
        }
    }
}
