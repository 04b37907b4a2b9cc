/*
 * Runs the stats collector's lifecycle. Construction registers a shutdown hook and an optional
 * deadlock watchdog, both reading the shared config. init checks the database connection, prepares
 * the datastore and stores or verifies the public key. start launches auxiliary tasks, polling and
 * node discovery. destroy stops those components and then the datastore, once only, whether the
 * hook or a caller triggers it. create and main chain these steps for a self-hosted run.
 */
package com.solrafen.statscollector;

import com.solrafen.common.util.ShutdownHook;
import com.solrafen.statscollector.auxiliary.AuxiliaryTaskScheduler;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.datastore.JdbcDataSourceProvider;
import com.solrafen.statscollector.security.SecurityConfig;
import com.castify.common.jmx.DeadlockWatchdog;
import com.castify.common.jmx.JmxThreadMonitor;
import com.castify.common.security.KeyHelper;
import com.castify.common.slf4j.LogHelper;
import com.google.inject.Inject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsCollector
{
    public static final String DEFAULT_CONFIG_FILE = "config/stats-collector.properties";
    public static final String PROP_CONFIG_FILE = "statscollector.config.file";
    public static final String NAME = "Solrafen Stats Collector";

    private final Datastore m_Datastore;
    private final PollScheduler m_PollScheduler;
    private final NodeDiscoveryService m_NodeDiscoveryService;
    private final StatsCollectorConfig m_Config;
    private final AuxiliaryTaskScheduler m_AuxiliaryTaskScheduler;
    private final SecurityConfig m_SecurityConfig;
    private final JdbcDataSourceProvider m_JdbcDataSourceProvider;
    /**
     * Guarded by the monitor that destroy holds, which turns repeat calls into no-ops.
     */
    private boolean m_IsDestroyed = false;
    /**
     * Written on the watchdog thread and read in destroy, hence volatile; once a deadlock stack
     * trace is logged, destroy skips its own thread dump.
     */
    private volatile boolean m_ThreadDumpPrinted;

    private static Logger getLogger()
    {
        return LoggerFactory.getLogger(StatsCollector.class);
    }

    @Inject
    private StatsCollector(Datastore p_Datastore, PollScheduler p_PollScheduler, NodeDiscoveryService p_NodeDiscoveryService, StatsCollectorConfig p_Config, AuxiliaryTaskScheduler p_AuxiliaryTaskScheduler, SecurityConfig p_SecurityConfig, JdbcDataSourceProvider p_JdbcDataSourceProvider)
    {
        m_Datastore = p_Datastore;
        m_PollScheduler = p_PollScheduler;
        m_NodeDiscoveryService = p_NodeDiscoveryService;
        m_Config = p_Config;
        m_AuxiliaryTaskScheduler = p_AuxiliaryTaskScheduler;
        m_SecurityConfig = p_SecurityConfig;
        m_JdbcDataSourceProvider = p_JdbcDataSourceProvider;
        // Both calls read m_Config, so they must stay after the field assignments above.
        registerShutdownHook();
        startDeadlockWatchdog();
    }

    public void init() throws Exception
    {
        // Fails fast on an unreachable database before the datastore is initialised.
        m_JdbcDataSourceProvider.tryConnection();
        m_Datastore.init();
        // The public key is handed over as PEM text.
        m_Datastore.storeOrVerifyPublicKey(KeyHelper.encodePem(m_SecurityConfig.getPublicKey()));
    }

    public void start()
    {
        m_AuxiliaryTaskScheduler.start();
        m_PollScheduler.start();
        m_NodeDiscoveryService.start();
    }

    protected void startDeadlockWatchdog()
    {
        // A period of zero or less leaves the watchdog off entirely.
        if(m_Config.getDeadlockCheckPeriod().getMillis()>0)
        {
            new DeadlockWatchdog(m_Config.getDeadlockCheckPeriod().getMillis(), new DeadlockWatchdog.Callback()
            {
                @Override
                public boolean deadlockDetected(String p_Stacktrace)
                {
                    // Set first so that a later destroy, including one reached through the exit
                    // below, does not log a second thread dump.
                    m_ThreadDumpPrinted = true;
                    getLogger().error(p_Stacktrace);
                    // CONTINUE returns true; RUN_SCRIPT returns false after launching the script;
                    // EXIT stops the JVM with status 99.
                    switch(m_Config.getDeadlockAction())
                    {
                        case EXIT:
                            getLogger().warn("Exiting due to deadlock");
                            System.exit(99);
                            break;

                        case RUN_SCRIPT:
                            String script = m_Config.getDeadlockScript();
                            getLogger().warn("Running deadlock script ["+script+"]");
                            try
                            {
                                // exec starts the process and returns without waiting for it; a
                                // launch failure is only logged.
                                Runtime.getRuntime().exec(script);
                            }
                            catch(Exception ex)
                            {
                                LogHelper.error(getLogger(), "Error executing deadlock script ["+script+"]", ex);
                            }
                            break;
                        case CONTINUE:
                            return true;
                    }
                    return false;
                }
            }).start();
        }
    }

    public synchronized void destroy()
    {
        if(m_IsDestroyed) return;
        if(!m_ThreadDumpPrinted && m_Config.isThreadDumpOnExitEnabled())
        {
            StringBuilder sb = new StringBuilder();
            JmxThreadMonitor.dumpThreadInfo(sb);
            getLogger().warn(sb.toString());
        }
        // Marked before stopping components, so a concurrent caller waits on the lock and then
        // returns, and no later call repeats the work even if a component throws.
        m_IsDestroyed = true;
        m_AuxiliaryTaskScheduler.destroy();
        m_NodeDiscoveryService.destroy();
        m_PollScheduler.destroy();
        // The datastore, initialised first in init, is stopped last, after the schedulers and
        // discovery.
        m_Datastore.destroy();
        getLogger().warn("Stats collector destroyed");
    }

    private void registerShutdownHook()
    {
        // The hook receives the configured shutdown timeout in milliseconds.
        new ShutdownHook(m_Config.getShutdownTimeout().getMillis())
                {
                    @Override
                    public void shutdown()
                    {
                        StatsCollector.this.destroy();
                    }
                }.register();
    }

    /**
     * Self hosted entry point!
     */
    public static void main(String[] p_Args) throws IOException
    {
        // Any failure, errors included, is logged rather than rethrown.
        try
        {
            StatsCollector sc = create(p_Args);
            sc.init();
            sc.start();
        }
        catch(Throwable ex)
        {
            LogHelper.error(getLogger(), "Cannot start stats collector", ex);
        }

    }

    /**
     * Builds the object graph from the command-line arguments; init and start are left to the
     * caller.
     */
    public static StatsCollector create(String[] p_Args) throws Exception
    {
        ApplicationFactory af = new ApplicationFactory(p_Args);
        return af.getStatsCollector();
    }
}
