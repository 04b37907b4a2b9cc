/*
 * Hands out a new MySqlTx for each createTx call. Every MySqlTx shares the injected DataSource and
 * takes its attempt limit from the configured deadlock retry count. destroy closes the DataSource.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.DbTxFactory;
import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.google.inject.Inject;

import javax.sql.DataSource;

public class MySqlTxFactory
      implements DbTxFactory
{
    //
    // Instance Members
    //

    private final DataSource            m_DataSource;
    private final StatsCollectorConfig  m_Config;

    //
    // Constructors
    //

    @Inject
    public MySqlTxFactory(DataSource p_DataSource, StatsCollectorConfig p_Config)
    {
        m_DataSource = p_DataSource;
        m_Config = p_Config;
    }

    //
    // DbTxFactory Impl
    //

    @Override
    public DbTx createTx()
    {
        // The retry count is read from the config on every call, not cached in the factory.
        return new MySqlTx(m_DataSource, m_Config.getDbRetriesOnDeadlock());
    }

    @Override
    public void destroy()
    {
        JdbcHelper.close(m_DataSource);
    }
}
