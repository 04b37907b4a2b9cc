/*
 * Owns one daemon timer and runs the API poller, stats purge and transfer cleanup tasks on it; the
 * timer's single thread runs them one at a time, so a slow task delays the others, and the daemon
 * flag lets the JVM exit while it runs.
 */
package com.solrafen.statscollector.auxiliary;

import com.google.inject.Inject;

import java.util.Timer;

public class AuxiliaryTaskScheduler {

    /**
     * Daemon timer running the auxiliary tasks.
     */
    private final Timer m_Timer = new Timer("AuxiliaryTaskScheduler", true);

    private final PurgeStatsTask m_PurgeStatsTask;
    private final ApiDbPollerTask m_ApiDbPollerTask;
    private final TransferCleanupTask m_TransferCleanupTask;


    @Inject
    public AuxiliaryTaskScheduler(PurgeStatsTask p_PurgeStatsTask, ApiDbPollerTask p_ApiDbPollerTask, TransferCleanupTask p_TransferCleanupTask) {
        m_PurgeStatsTask = p_PurgeStatsTask;
        m_ApiDbPollerTask = p_ApiDbPollerTask;
        m_TransferCleanupTask = p_TransferCleanupTask;
    }

    /**
     * Call once only: a TimerTask can be scheduled only once and a cancelled timer rejects new
     * tasks, so a second start, or a start after destroy, throws IllegalStateException.
     */
    public void start() {
        // One synchronous poll before the periodic tasks are scheduled.
        m_ApiDbPollerTask.run();

        m_PurgeStatsTask.schedule(m_Timer);
        m_TransferCleanupTask.schedule(m_Timer);
        m_ApiDbPollerTask.schedule(m_Timer);
    }

    public synchronized void destroy() {
        if (m_Timer != null)
            m_Timer.cancel();
    }

}
