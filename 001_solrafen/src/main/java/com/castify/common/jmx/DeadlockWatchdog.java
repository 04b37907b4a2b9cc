package com.castify.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Checks for deadlocked threads every period. On a deadlock the callback gets the stack traces of
 * the deadlocked threads; the watchdog goes on watching only while the callback returns true.
 */
public class DeadlockWatchdog extends Thread
{
    public interface Callback
    {
        boolean deadlockDetected(String p_Stacktrace);
    }

    private final long m_CheckPeriod;
    private final Callback m_Callback;

    public DeadlockWatchdog(long p_CheckPeriod, Callback p_Callback)
    {
        super("DeadlockWatchdog");
        setDaemon(true);
        m_CheckPeriod = p_CheckPeriod;
        m_Callback = p_Callback;
    }

    @Override
    public void run()
    {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        try
        {
            for(;;)
            {
                Thread.sleep(m_CheckPeriod);
                long[] ids = mx.findDeadlockedThreads();
                if(ids == null) continue;
                StringBuilder sb = new StringBuilder("Deadlock detected:\n");
                for(ThreadInfo info : mx.getThreadInfo(ids, true, true))
                {
                    if(info != null) JmxThreadMonitor.appendThreadInfo(sb, info);
                }
                if(!m_Callback.deadlockDetected(sb.toString())) return;
            }
        }
        catch(InterruptedException ex)
        {
            // ends the watchdog
        }
    }
}
