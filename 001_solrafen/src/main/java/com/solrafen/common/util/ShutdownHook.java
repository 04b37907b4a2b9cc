/*
 * Runs a subclass's shutdown() during JVM exit under a time limit. register adds this thread as a
 * shutdown hook. When the JVM starts it, run launches a worker thread that calls shutdown() and
 * waits up to the timeout. A worker still alive after that wait makes run halt the JVM with status
 * -1, which terminates at once.
 */
package com.solrafen.common.util;

import com.castify.common.slf4j.LogHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ShutdownHook extends Thread {
  private static final Logger LOG = LoggerFactory.getLogger(ShutdownHook.class);

  private final Thread m_Worker = new ShutdownWorker();
  /**
   * Milliseconds passed to join: 0 waits with no limit, and a negative value makes join throw
   * IllegalArgumentException.
   */
  private final long m_Timeout;

  public ShutdownHook(long p_Timeout) {
    super("ShutdownHook-" + JvmInfo.ID);
    m_Timeout = p_Timeout;
  }

  public void register() {
    // addShutdownHook rejects a thread already registered, so call this once per instance.
    Runtime.getRuntime().addShutdownHook(this);
  }

  protected abstract void shutdown();

  @Override
  public final void run() {
    // Run the shutdown asynchronously in case it hangs for whatever reason
    m_Worker.start();

    try {
      LOG.debug("Waiting [" + m_Timeout + "] ms for shutdown worker to return");
      m_Worker.join(m_Timeout);
    } catch (InterruptedException ex) {
      LogHelper.info(LOG, "Interrupted during shutdown", ex);
    }

    // Reached after a normal join, a timed-out join or an interrupted wait; only the worker's
    // liveness decides whether to halt.
    if (m_Worker.isAlive()) {
      LOG.error("Shutdown incomplete. Halting the JVM.");
      Runtime.getRuntime().halt(-1);
    } else {
      LOG.warn("Shutdown complete.");
    }
  }

  private class ShutdownWorker extends Thread {
    public ShutdownWorker() {
      super("ShutdownWorker-" + JvmInfo.ID);
    }

    @Override
    public void run() {
      ShutdownHook.this.shutdown();
    }
  }
}
