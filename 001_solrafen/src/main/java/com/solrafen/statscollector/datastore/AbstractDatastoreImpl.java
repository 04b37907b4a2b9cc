/*
 * Gives datastore subclasses a clock and the collector config, plus two checks that compare a
 * last-poll timestamp with the current one in milliseconds.
 */
package com.solrafen.statscollector.datastore;

import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.castify.common.util.clock.Clock;

public class AbstractDatastoreImpl
{
    protected final Clock m_Clock;

    protected final StatsCollectorConfig m_Config;

    protected AbstractDatastoreImpl(
                                    final Clock p_Clock,
                                    final StatsCollectorConfig p_Config )
    {
        m_Clock = p_Clock;
        m_Config = p_Config;
    }

    protected boolean detectTimeJump( long p_LastPollTs,
                                      long p_CurrentTs )
    {
        // True for a backward jump larger than the keep-alive timeout: last poll 100000, timeout
        // 30000 and now 60000 give 70000 > 60000, so true.
        return (p_LastPollTs - m_Config.getKeepAliveTimeout().getMillis()) > p_CurrentTs;
    }

    protected boolean isNextPollDue( long p_LastPollTs,
                                     long p_CurrentTs )
    {
        // A timestamp exactly one period after the last poll already counts as due.
        return p_LastPollTs + m_Config.getPollingPeriod().getMillis() <= p_CurrentTs;
    }
}
