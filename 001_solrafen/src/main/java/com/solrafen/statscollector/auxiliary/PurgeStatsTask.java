/*
 * Timer task that deletes statistics rows older than a configured minimum age, and that is
 * scheduled only when purging is enabled in the configuration.
 */
package com.solrafen.statscollector.auxiliary;

import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.castify.common.slf4j.LogHelper;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Clean up the DB by deleting old statistic entries.
 */
class PurgeStatsTask extends TimerTask {
    private static final Logger LOG = LoggerFactory.getLogger(PurgeStatsTask.class);

    private final StatsCollectorConfig m_Config;
    private final Datastore m_Datastore;


    @Inject
    public PurgeStatsTask(StatsCollectorConfig p_Config, Datastore p_Datastore) {
        m_Config = p_Config;
        m_Datastore = p_Datastore;
    }

    public void schedule(Timer p_Timer) {
        // When purging is disabled the task is never put on the timer, so run is reached only by a
        // direct call.
        if (!m_Config.isPurgeStatsEnabled())
            return;

        // The first purge runs at once, then at fixed delay; for example, a one-hour period gives
        // about 3,600,000 ms between the starts of consecutive runs.
        p_Timer.schedule(this, 0, m_Config.getPurgeStatsPeriod().getMillis());
    }

    @Override
    public void run() {
        try {
            LOG.info("Purging statistics older than ["+m_Config.getPurgeStatsMinAge()+"] from database...");
            long start = System.currentTimeMillis();
            // The age is passed in milliseconds and the returned count is the number of deleted
            // rows; a failure is logged and the next scheduled purge still runs.
            int count = m_Datastore.purgeStats(m_Config.getPurgeStatsMinAge().getMillis());
            LOG.info("Purge completed. Deleted ["+count+"] database rows in ["+ (System.currentTimeMillis()-start) +" ms].");
            LOG.info("Next purge in " + m_Config.getPurgeStatsPeriod());
        }
        catch (Exception ex) {
            LogHelper.warn(LOG, "Unable to purge statistics from DB", ex);
        }
    }
}
