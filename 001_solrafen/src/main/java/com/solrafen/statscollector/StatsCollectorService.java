/*
 * Bridges Windows service calls to a single static StatsCollector wrapper. start records its
 * thread, builds and initialises the collector, starts it, and then waits on the main-thread
 * semaphore. stop releases that permit and waits on the stop-thread semaphore until start has
 * attempted destroy. A stop that arrives during create or init interrupts the starting thread
 * instead.
 */
package com.solrafen.statscollector;

import com.castify.common.jmx.JmxThreadMonitor;
import com.castify.common.slf4j.LogHelper;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Windows service entry points. windowsServiceStart blocks until windowsServiceStop is called;
 * windowsServiceStop returns once the stats collector has been shut down.
 */
public class StatsCollectorService
{
    private static StatsCollectorService s_Instance
            = new StatsCollectorService();

    public static void windowsServiceStart(String[] p_Args)
    {
        s_Instance.start(p_Args);
    }

    public static void windowsServiceStop(String[] p_Args)
    {
        s_Instance.stop();
    }

    private static Logger getLogger()
    {
        return LoggerFactory.getLogger(StatsCollectorService.class);
    }

    /**
     * Both begin with zero permits, so each acquire blocks until the other side releases.
     */
    private Semaphore m_MainThreadSemaphore = new Semaphore(0);
    private Semaphore m_StopThreadSemaphore = new Semaphore(0);
    /**
     * Non-null only while create and init run. During that window stop interrupts this thread
     * instead of waiting for the shutdown.
     */
    private volatile Thread m_MainThread;

    private void start(String[] p_Args)
    {
        m_MainThread = Thread.currentThread();

        final StatsCollector sc;
        try
        {
            sc = StatsCollector.create(p_Args);
            sc.init();
            // Cleared only after init succeeds; from here on, stop waits for a full shutdown.
            m_MainThread = null;
        }
        catch(InterruptedException ex)
        {
            // Reached only when create or init throws InterruptedException, as after stop's
            // interrupt; the collector was never started.
            return;
        }
        catch (Throwable ex)
        {
            LogHelper.error(getLogger(), "Cannot start Solrafen Stats Collector service", ex);
            // Any other startup failure ends the process with status -1.
            System.exit(-1);
            return;
        }

        sc.start();
        // Uninterruptible, so only a release from stop lets shutdown begin.
        m_MainThreadSemaphore.acquireUninterruptibly();

        try
        {
            // destroy runs on its own thread so the wait for it can be capped at 3000 ms.
            Thread destroyer = new Thread()
            {
                @Override
                public void run()
                {
                    sc.destroy();
                }
            };
            destroyer.start();
            try
            {
                destroyer.join(3000L);
            }
            catch (InterruptedException e)
            {
            }
            // Still alive after the join means destroy has not finished; a thread dump is logged
            // and start returns anyway.
            if (destroyer.isAlive())
            {
                getLogger().warn("Solrafen Stats Collector shutdown not complete. Exiting anyway.");
                StringBuilder sb = new StringBuilder();
                JmxThreadMonitor.dumpThreadInfo(sb);
                getLogger().warn(sb.toString());
            }
            else
            {
                getLogger().info("Solrafen Stats Collector main thread exiting.");
            }
        }
        finally
        {
            // In finally, so a waiting stop is released even if the shutdown steps throw.
            m_StopThreadSemaphore.release();
        }
    }

    private void stop()
    {
        getLogger().info("Solrafen Stats Collector stopping");

        // if the service was not fully started, interrupt the main thread
        Thread mainThread = m_MainThread;
        if(mainThread!=null)
        {
            getLogger().warn("Solrafen Stats Collector was not completely initialized, stopping anyway.");
            mainThread.interrupt();
            // Should start already be past init, the permit lets it shut the collector down.
            m_MainThreadSemaphore.release();
            return;
        }
        m_MainThreadSemaphore.release();
        // Blocks until start has finished its shutdown attempt, roughly the 3000 ms join plus
        // logging at most.
        m_StopThreadSemaphore.acquireUninterruptibly();
    }

    /**
     * Runs a manual service cycle: start on one thread, stop four seconds later on another, wait
     * up to two seconds, then print thread info.
     */
    public static void main(final String[] p_Args) throws InterruptedException
    {
        System.out.println("Starting service.");
        new Thread()
        {
            @Override
            public void run()
            {
                windowsServiceStart(p_Args);
            }
        }.start();
        System.out.println("Service started.");
        Thread.sleep(4000);
        System.out.println("Calling stop");
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                windowsServiceStop(p_Args);
            }
        };
        t.start();
        t.join(2000);

        JmxThreadMonitor.dumpThreadInfo();
    }
}
