/*
 * Adapts the stats collector to the Apache Commons Daemon lifecycle. init builds and initialises
 * it, and start runs it on a separate thread so the call returns at once. stop and destroy both
 * end in StatsCollector.destroy. main calls init and start directly, without a daemon host.
 */
package com.solrafen.statscollector;

import com.castify.common.slf4j.LogHelper;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;
import org.apache.commons.daemon.support.DaemonLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsCollectorDaemon implements Daemon
{
    private StatsCollector m_StatsCollector;

    private static Logger getLogger()
    {
        return LoggerFactory.getLogger(StatsCollectorService.class);
    }


    @Override
    public void init(DaemonContext p_DaemonContext) throws DaemonInitException, Exception
    {
        try
        {
            // Any failure is wrapped in DaemonInitException with the cause attached, so the host
            // sees why init failed.
            m_StatsCollector = StatsCollector.create(p_DaemonContext.getArguments());
            m_StatsCollector.init();
        }
        catch(Throwable ex)
        {
            LogHelper.error(getLogger(), "Cannot start Solrafen Stats Collector service", ex);
            throw new DaemonInitException("Cannot start Solrafen Stats Collector service: "+ex, ex);
        }
    }

    @Override
    public void start() throws Exception
    {
        // Exceptions thrown by StatsCollector.start on this thread do not reach the daemon host.
        new Thread()
        {
            @Override
            public void run()
            {
                m_StatsCollector.start();
            }
        }.start();
    }

    @Override
    public void stop() throws Exception
    {
        destroy();
    }

    @Override
    public void destroy()
    {
        // Null when create failed during init.
        if(m_StatsCollector!=null)
        {
            m_StatsCollector.destroy();
        }
    }

    public static void main(String[] p_Args) throws Exception
    {
        StatsCollectorDaemon daemon = new StatsCollectorDaemon();
        daemon.init(new DaemonLoader.Context());
        daemon.start();
    }
}
