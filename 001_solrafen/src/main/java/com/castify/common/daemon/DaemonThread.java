package com.castify.common.daemon;

/**
 * A thread that runs daemonRun() until destroy() is called, then cleanup(). waitFor() sleeps
 * until the time is up, notifyDaemon() is called or the daemon is destroyed.
 */
public abstract class DaemonThread extends Thread
{
    private final Object m_Lock = new Object();
    private volatile boolean m_Running = true;
    private boolean m_Notified;
    private boolean m_BlockOnDestroy;

    protected abstract void daemonRun();

    protected abstract void cleanup();

    @Override
    public final void run()
    {
        try
        {
            daemonRun();
        }
        finally
        {
            cleanup();
        }
    }

    public void setBlockOnDestroy(boolean p_BlockOnDestroy)
    {
        m_BlockOnDestroy = p_BlockOnDestroy;
    }

    public boolean isRunning()
    {
        return m_Running;
    }

    protected void notifyDaemon()
    {
        synchronized(m_Lock)
        {
            m_Notified = true;
            m_Lock.notifyAll();
        }
    }

    public void waitFor(long p_Millis)
    {
        long end = System.currentTimeMillis() + p_Millis;
        synchronized(m_Lock)
        {
            try
            {
                for(long left = p_Millis; m_Running && !m_Notified && left > 0; left = end - System.currentTimeMillis())
                {
                    m_Lock.wait(left);
                }
            }
            catch(InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
            m_Notified = false;
        }
    }

    /** Stops the loop; with block on destroy, returns once the thread has ended. */
    public void destroy()
    {
        m_Running = false;
        notifyDaemon();
        if(m_BlockOnDestroy && Thread.currentThread() != this)
        {
            try
            {
                join();
            }
            catch(InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
    }
}
