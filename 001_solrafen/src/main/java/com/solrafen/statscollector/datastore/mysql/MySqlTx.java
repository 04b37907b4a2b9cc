/*
 * Adapts DbTx to MySQL by supplying connections in manual-commit mode, an attempt limit, and the
 * test for which errors earn another attempt. Only the lock-wait timeout, deadlock and three XA
 * rollback codes listed are retryable.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

class MySqlTx
      extends DbTx
{
    //
    // Instance Members
    //

    private final DataSource    m_DataSource;
    private int                 m_MaxAttempts;

    //
    // Constructors
    //

    public MySqlTx(DataSource p_DataSource, int p_RetriesOnDeadlock)
    {
        m_DataSource = p_DataSource;
        // The parameter counts extra tries, so 0 gives a single attempt and 2 gives three.
        m_MaxAttempts = p_RetriesOnDeadlock + 1;
    }

    //
    // DbTx Impl
    //

    @Override
    protected Connection getConnection()
          throws SQLException
    {
        Connection conn = m_DataSource.getConnection();
        // Turning auto-commit off keeps every statement on this connection in one transaction
        // until it is committed or rolled back.
        conn.setAutoCommit(false);
        return conn;
    }

    @Override
    protected int getMaxAttempts()
    {
        return m_MaxAttempts;
    }

    @Override
    protected boolean shouldRetry(SQLException p_Ex)
    {
        // A null exception is never treated as retryable.
        if (p_Ex == null)
            return false;

        switch (p_Ex.getErrorCode())
        {
            case 1205 : // ER_LOCK_WAIT_TIMEOUT
            case 1213 : // ER_LOCK_DEADLOCK
            case 1402 : // ER_XA_RBROLLBACK
            case 1613 : // ER_XA_RBTIMEOUT
            case 1614 : // ER_XA_RBDEADLOCK
                return true;
        }

        return false;
    }
}
