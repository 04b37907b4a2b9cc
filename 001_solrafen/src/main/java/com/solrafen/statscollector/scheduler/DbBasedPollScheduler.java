/*
 * Schedules node polls. A single Dispatcher thread loops: it asks the datastore for the next due
 * node and hands it to a fixed pool of workers, while m_ActivePolls counts polls in flight to cap
 * concurrency. Every poll, whatever its outcome, decrements that count and wakes the Dispatcher,
 * so another node can be taken at once. destroy does nothing before start has run. Otherwise it
 * stops the Dispatcher first, then drains the workers, then destroys every injected poller.
 */
package com.solrafen.statscollector.scheduler;

import com.solrafen.common.jdbc.PersistenceException;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.NodePoller;
import com.solrafen.statscollector.NodePollerFactory;
import com.solrafen.statscollector.PersistenceExceptionHandler;
import com.solrafen.statscollector.PollFailure;
import com.solrafen.statscollector.PollScheduler;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.data.SolrafenNode;
import com.castify.common.daemon.DaemonThread;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.clock.Clock;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the nodes due for a poll from the datastore, which locks each one for this collector, and
 * polls up to concurrent.polls of them at a time. When no node is due it waits until the next poll
 * time the datastore gives. Every keepalive.period it releases the locks of stalled pollers.
 */
public class DbBasedPollScheduler implements PollScheduler
{
    private static final Logger LOG = LoggerFactory.getLogger(DbBasedPollScheduler.class);

    private final Datastore m_Datastore;
    private final NodePollerFactory m_NodePollerFactory;
    private final Set<NodePoller> m_NodePollers;
    private final StatsCollectorConfig m_Config;
    private final PersistenceExceptionHandler m_PersistenceExceptionHandler;
    private final Clock m_Clock;
    /**
     * The Dispatcher increments this before it submits a poll, and poll decrements it in its
     * finally block, so it counts polls queued or running.
     */
    private final AtomicInteger m_ActivePolls = new AtomicInteger();
    /**
     * Both fields are set by start and stay null until then. destroy returns early in that case,
     * and poll reaches m_Dispatcher only from tasks submitted after start.
     */
    private Dispatcher m_Dispatcher;
    private ExecutorService m_Workers;

    @Inject
    public DbBasedPollScheduler(Datastore p_Datastore, NodePollerFactory p_NodePollerFactory, Set<NodePoller> p_NodePollers,
                                StatsCollectorConfig p_Config, PersistenceExceptionHandler p_PersistenceExceptionHandler, Clock p_Clock)
    {
        m_Datastore = p_Datastore;
        m_NodePollerFactory = p_NodePollerFactory;
        m_NodePollers = p_NodePollers;
        m_Config = p_Config;
        m_PersistenceExceptionHandler = p_PersistenceExceptionHandler;
        m_Clock = p_Clock;
    }

    @Override
    public synchronized void start()
    {
        // The pool gets at least one thread, so a configured zero or negative maximum still
        // creates a valid pool.
        m_Workers = Executors.newFixedThreadPool(Math.max(1, m_Config.getMaxConcurrentPollsCount()),
                new ThreadFactoryBuilder().setNameFormat("Poller-%d").build());
        m_Dispatcher = new Dispatcher();
        m_Dispatcher.start();
    }

    /** Stops taking nodes, waits a while for the running polls, then destroys the pollers. */
    @Override
    public synchronized void destroy()
    {
        if(m_Dispatcher == null) return;
        // Because of block on destroy, this returns only after the loop has ended, so no task is
        // submitted to a pool that is shutting down.
        m_Dispatcher.destroy();
        m_Workers.shutdown();
        try
        {
            // Half the shutdown timeout goes to waiting for running polls. For a 10 s timeout that
            // is 5000 ms, after which shutdownNow interrupts the workers.
            if(!m_Workers.awaitTermination(m_Config.getShutdownTimeout().getMillis() / 2, TimeUnit.MILLISECONDS))
            {
                m_Workers.shutdownNow();
            }
        }
        catch(InterruptedException ex)
        {
            m_Workers.shutdownNow();
        }
        // Runs whether the workers finished, timed out or the wait was interrupted.
        for(NodePoller poller : m_NodePollers)
        {
            poller.destroy();
        }
        LOG.info("Poll scheduler destroyed");
    }

    private void poll(SolrafenNode p_Node)
    {
        try
        {
            NodePoller poller = m_NodePollerFactory.getNodePoller(p_Node.getNodeType());
            // A node type with no poller is recorded in the datastore as an API_ERROR failure
            // instead of being polled. The finally block still frees its slot.
            if(poller == null)
            {
                m_Datastore.pollFailed(new PollFailure(p_Node, PollFailure.FailureType.API_ERROR,
                                                       "No poller for node type [" + p_Node.getNodeType() + "]"));
                return;
            }
            poller.poll(p_Node);
        }
        catch(PersistenceException ex)
        {
            // Persistence errors go to the shared handler and other runtime errors are only
            // logged, so a failing node does not end the worker thread.
            m_PersistenceExceptionHandler.handle("Failed to poll node [" + p_Node + "]", ex, null);
        }
        catch(RuntimeException ex)
        {
            LogHelper.warn(LOG, "Failed to poll node [" + p_Node + "]", ex);
        }
        finally
        {
            // This must run on every path: a missed decrement would keep a slot taken for good.
            // The wake-up lets the Dispatcher fill the slot without waiting out its timer.
            m_ActivePolls.decrementAndGet();
            m_Dispatcher.wakeUp();
        }
    }

    private class Dispatcher extends DaemonThread
    {
        Dispatcher()
        {
            setName("PollScheduler");
            // As a non-daemon thread, the dispatcher alone keeps the JVM alive until destroy is
            // called.
            setDaemon(false);
            setBlockOnDestroy(true);
        }

        void wakeUp()
        {
            notifyDaemon();
        }

        @Override
        protected void cleanup()
        {
        }

        @Override
        protected void daemonRun()
        {
            // Zero makes the first pass clean stalled pollers at once.
            long nextCleanup = 0;
            while(isRunning())
            {
                long now = m_Clock.currentTimeMillis();
                // Both branches below replace this value, so it is used only after an exception,
                // and the loop then retries one polling period later.
                long wait = m_Config.getPollingPeriod().getMillis();
                try
                {
                    if(now >= nextCleanup)
                    {
                        m_Datastore.cleanStalledPollers();
                        nextCleanup = now + m_Config.getKeepAlivePeriod().getMillis();
                    }
                    // With every slot busy, the loop sleeps until the next cleanup, and a
                    // finishing poll's wakeUp ends the sleep earlier.
                    if(m_ActivePolls.get() >= m_Config.getMaxConcurrentPollsCount())
                    {
                        // a finished poll wakes us up
                        wait = nextCleanup - now;
                    }
                    else
                    {
                        Datastore.PollTask task = m_Datastore.getNextPollTask();
                        if(task.hasNode())
                        {
                            final SolrafenNode node = task.getNode();
                            m_ActivePolls.incrementAndGet();
                            m_Workers.execute(() -> poll(node));
                            // continue skips the wait, so due nodes are handed out back to back
                            // until none is due or every slot is taken.
                            continue;
                        }
                        // The loop wakes at whichever comes first, the next due poll or the next
                        // cleanup. For example, now 1000, next poll at 4000 and cleanup at 2500
                        // give a wait of 1500 ms.
                        wait = Math.min(task.getNextPollTs(), nextCleanup) - now;
                    }
                }
                catch(PersistenceException ex)
                {
                    m_PersistenceExceptionHandler.handle(ex);
                }
                catch(RuntimeException ex)
                {
                    LogHelper.warn(LOG, "Failed to get the next node to poll", ex);
                }
                // The wait is at least one millisecond, so a time already past still pauses
                // briefly instead of looping straight on. A wakeUp that came in during the loop
                // body is still flagged, so this wait ends at once and the notification is not
                // lost.
                waitFor(Math.max(1, wait));
            }
        }
    }
}
