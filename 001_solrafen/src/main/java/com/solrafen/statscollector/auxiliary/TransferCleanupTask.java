/*
 * Timer task that asks the datastore to clean up stalled transfers, first as soon as it is
 * scheduled and then at the configured period, passing a safety interval to the datastore.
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
 * Clean up stalled transfers in the DB.
 */
class TransferCleanupTask extends TimerTask {
    private static final Logger LOG = LoggerFactory.getLogger(TransferCleanupTask.class);

    private final StatsCollectorConfig m_Config;
    private final Datastore m_Datastore;


    @Inject
    public TransferCleanupTask(StatsCollectorConfig p_Config, Datastore p_Datastore) {
        m_Config = p_Config;
        m_Datastore = p_Datastore;
    }

    public void schedule(Timer p_Timer) {
        // Unlike the purge task, this one has no enable check; delay 0 runs the first clean-up as
        // soon as the timer picks it up, and later runs follow at fixed delay.
        p_Timer.schedule(this, 0, m_Config.getTransferCleanupPeriod().getMillis());
    }

    @Override
    public void run() {
        try {
            LOG.info("Cleaning up stalled transfers in database with safety interval ["+m_Config.getTransferCleanupSafetyInterval()+"]");
            long start = System.currentTimeMillis();
            // The safety interval is passed in milliseconds, and the count is the number of
            // transfers the datastore reports as cleaned; exceptions are logged so the timer
            // thread survives.
            int count = m_Datastore.cleanUpTransfers(m_Config.getTransferCleanupSafetyInterval().getMillis());
            LOG.info("Clean up complete. Cleaned ["+count+"] transfers in ["+ (System.currentTimeMillis()-start) +" ms].");
            LOG.info("Next clean up in " + m_Config.getTransferCleanupPeriod());
        }
        catch (Exception ex) {
            LogHelper.warn(LOG, "Unable to clean up stalled transfers in DB", ex);
        }
    }
}
