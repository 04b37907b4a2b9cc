/*
 * Logs a persistence RuntimeException and, when the failure looks like refused database
 * credentials, pauses the calling thread for the configured reconnect period before returning. The
 * handle overloads all lead into the three-argument form. shouldSleep walks the cause chain, check
 * matches class and message text, and sleep either uses a supplied Sleep or blocks with
 * Thread.sleep. Nothing is rethrown, so callers carry on after the pause.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.castify.common.slf4j.LogHelper;
import com.google.inject.Inject;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistenceExceptionHandler
{
    private static final Logger LOG = LoggerFactory.getLogger(PersistenceExceptionHandler.class);

    private final StatsCollectorConfig m_Config;

    /**
     * A pluggable pause that replaces the real blocking wait when passed in; NOOP still takes the
     * sleep branch but returns at once.
     */
    public interface Sleep
    {
        Sleep NOOP = new Noop();

        void sleep(long p_Millis) throws InterruptedException;

        static class Noop implements Sleep
        {
            @Override
            public void sleep(long p_Millis) throws InterruptedException
            {
            }
        }
    }

    @Inject
    public PersistenceExceptionHandler(StatsCollectorConfig p_Config)
    {
        m_Config = p_Config;
    }

    public void handle(RuntimeException p_Ex)
    {
        handle(p_Ex, null);
    }

    public void handle(RuntimeException p_Ex, Sleep p_Sleep)
    {
        handle(null, p_Ex, p_Sleep);
    }

    public void handle(String p_Description, RuntimeException p_Ex, Sleep p_Sleep)
    {
        LogHelper.warn(LOG, p_Description == null ? "Database exception:" : p_Description, p_Ex);
        // Only an SQLException whose message contains "Access denied", anywhere in the cause
        // chain, triggers the wait; other errors return right after logging.
        if(shouldSleep(p_Ex))
        {
            try
            {
                sleep(p_Sleep, m_Config.getDbReconnectPeriod().getMillis());
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag that the catch consumed, so code further up still
                // sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private boolean shouldSleep(Throwable p_Ex)
    {
        // Example: a RuntimeException wrapping an SQLException with message "Access denied for
        // user" fails the first pass and matches on the second; an SQLException with a null
        // message never matches.
        for(Throwable ex = p_Ex; ex != null; ex = ex.getCause())
        {
            if(check(ex, SQLException.class, "Access denied"))
            {
                return true;
            }
        }
        return false;
    }

    private boolean check(Throwable p_Ex, Class<?> p_Class)
    {
        return p_Class.isInstance(p_Ex);
    }

    private boolean check(Throwable p_Ex, Class<SQLException> p_Class, String p_PartialMessage)
    {
        if(!check(p_Ex, p_Class)) return false;
        String m = p_Ex.getMessage();
        return m != null && m.contains(p_PartialMessage);
    }

    private void sleep(Sleep p_Sleep, long p_Millis) throws InterruptedException
    {
        // The one- and two-argument handle overloads can pass null here, which selects a real
        // Thread.sleep.
        if(p_Sleep != null)
        {
            p_Sleep.sleep(p_Millis);
        }
        else
        {
            Thread.sleep(p_Millis);
        }
    }
}
