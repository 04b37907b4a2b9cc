/*
 * Supplies the current time as the local clock plus an offset measured against the database
 * server. Each read first checks whether the update period has elapsed and, if so, queries the
 * server time in a fresh transaction and may replace the offset. The stopwatch both times that
 * query and marks when the next sync is due. A failed sync logs a warning and keeps the old
 * offset.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.DbTxFactory;
import com.solrafen.common.jdbc.PersistenceException;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.clock.Clock;
import com.google.common.base.Stopwatch;
import com.google.common.base.Ticker;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clock that adds an offset to local system time to synchronize with a utc clock on
 * the database server.  The offset is recomputed at a configured period.
 */
public class DbServerClock implements Clock
{
    private static final Logger LOG = LoggerFactory.getLogger(DbServerClock.class);

    private final DbTxFactory m_TxFactory;

    private final Clock m_Clock;

    /**
     * Compared against the stopwatch in milliseconds, so it is a period in milliseconds.
     */
    private final long m_UpdatePeriod;

    /**
     * The same watch times the server query and then keeps running as the age of the last sync;
     * while it is unstarted, a sync is always due.
     */
    private final Stopwatch m_UpdateWatch;

    /**
     * Volatile so that readers outside the lock see an offset written inside it.
     */
    private volatile long m_Offset = 0;

    /**
     * The watch is not started here, so the first call syncs with the database server.
     */
    public DbServerClock(DbTxFactory p_TxFactory, Clock p_Clock, Ticker p_Ticker, long p_UpdatePeriod) {
        m_TxFactory = p_TxFactory;
        m_Clock = p_Clock;
        m_UpdatePeriod = p_UpdatePeriod;
        m_UpdateWatch = Stopwatch.createUnstarted(p_Ticker);
    }

    @Override
    public long currentTimeMillis()
    {
        update();
        return m_Clock.currentTimeMillis() + m_Offset;
    }

    public long getOffset() { return m_Offset; }

    /**
     * Reverses the offset: with an offset of 520, a server time of 2000 maps to local time 1480.
     */
    public long asLocalTime(long p_ServerTime)
    {
        return p_ServerTime - m_Offset;
    }

    private void update()
    {
        // Checked once without the lock for the fast path, and again inside it so that only one
        // waiting thread runs the query.
        if (!needsUpdate()) { return; }
        synchronized (this)
        {
            if (!needsUpdate()) { return; }
            try
            {
                // A new transaction for each update: one that has committed cannot start again.
                DbTx tx = m_TxFactory.createTx();
                while (tx.start())
                {
                    try
                    {
                        Statement stmt = tx.createStatement();
                        long localTime = m_Clock.currentTimeMillis();
                        // Resetting here also restarts the sync period; if the transaction cannot
                        // be started, the watch is never restarted and the next call tries again.
                        m_UpdateWatch.reset().start();
                        ResultSet rs = stmt.executeQuery("select UNIX_TIMESTAMP()");
                        long elapsed = m_UpdateWatch.elapsed(TimeUnit.MILLISECONDS);
                        if (rs.next()) {
                            // UNIX_TIMESTAMP() returns whole seconds. Half the query time
                            // estimates when the server read its clock. For example, a server
                            // value of 1000 s gives 1,000,000 ms, plus half of a 40 ms query is
                            // 1,000,020, minus a local 999,500 gives an offset of 520.
                            long newOffset = rs.getLong(1) * 1000 + elapsed/2 - localTime;
                            // The server value has only one-second resolution, so changes of 1000
                            // ms or less are treated as noise and the old offset is kept.
                            if (Math.abs(newOffset - m_Offset) > 1000)
                            {
                                LOG.info("Updating DB server clock: new offset [" + newOffset + "] previous offset [" + m_Offset + "] query time [" + elapsed + "]");
                                m_Offset = newOffset;
                            }
                            else
                            {
                                LOG.info("DB server clock offset unchanged at [" + m_Offset + "]");
                            }
                        }
                        tx.commit();
                    }
                    catch (SQLException ex)
                    {
                        tx.rollback(ex);
                    }
                    finally
                    {
                        tx.close();
                    }
                }
            }
            catch (PersistenceException pex) {
                LogHelper.warn(LOG, "Unable to retrieve DB server time: ", pex);
                LOG.info("DB server clock offset unchanged at [" + m_Offset + "]");
            }
        }
    }

    /**
     * Due when no sync has yet succeeded far enough to start the watch, or when more than
     * m_UpdatePeriod ms have passed since the last query began.
     */
    private boolean needsUpdate() {
        return !m_UpdateWatch.isRunning() ||
               m_UpdateWatch.elapsed(TimeUnit.MILLISECONDS) > m_UpdatePeriod;
    }
}
