/*
 * Runs one worker thread that repeatedly asks the datastore for the target nodes due for
 * discovery, gets a resolver for each from the factory, and lets it resolve that node. start()
 * launches the worker, nodeConfigChanged() signals it through notifyDaemon, and destroy() shuts it
 * down. After each pass the worker waits for the smallest positive delay any resolver returned, or
 * for the configured node resolution period when none returned one or the pass failed.
 */
package com.solrafen.statscollector.discovery;

import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.NodeDiscoveryService;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.config.TargetNodeConfig;
import com.castify.common.daemon.DaemonThread;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.ClassHelper;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeDiscoveryServiceImpl
    implements NodeDiscoveryService
{
  private final static Logger LOG =
      LoggerFactory.getLogger(
          NodeDiscoveryServiceImpl.class);

  private final StatsCollectorConfig m_Config;
  private final Datastore m_Datastore;
  private final NodeResolverFactory m_NodeResolverFactory;
  private final ServiceDaemon m_ServiceDaemon;

  @Inject
  public NodeDiscoveryServiceImpl(
      StatsCollectorConfig p_Config,
      Datastore p_Datastore,
      NodeResolverFactory p_NodeResolverFactory)
  {
    m_Config = p_Config;
    m_Datastore = p_Datastore;
    m_NodeResolverFactory = p_NodeResolverFactory;
    // The worker is only built here; it does not run until start() is called.
    m_ServiceDaemon = new ServiceDaemon();
  }

  @Override
  public void start()
  {
    m_ServiceDaemon.start();
  }

  @Override
  public void nodeConfigChanged()
  {
    m_ServiceDaemon.wakeUp();
  }

  private class ServiceDaemon
      extends DaemonThread
  {
    public ServiceDaemon()
    {
      // A non-daemon thread keeps the JVM alive while the loop runs, so shutdown has to go through
      // destroy().
      setDaemon(false);
      setBlockOnDestroy(true);
    }

    public void wakeUp()
    {
      notifyDaemon();
    }

    @Override
    public String toString()
    {
      return ClassHelper.getShortClassName(getClass());
    }

    @Override
    protected void cleanup()
    {
    }

    @Override
    protected void daemonRun()
    {
      LOG.info(this + " running.");
      while (isRunning()) {
        // Zero means no resolver has asked for a delay yet; for example, returns of 60000, 0 and
        // 30000 leave next at 30000, because non-positive values are ignored.
        long next = 0;
        try {
          TargetNodeConfig[] targetNodes =
              m_Datastore.getTargetNodesForDiscovery();

          if (targetNodes != null) {
            for (TargetNodeConfig targetNode : targetNodes) {
              if (targetNode != null) {
                NodeResolver resolver =
                    m_NodeResolverFactory.create(targetNode);

                long nextResolution =
                    resolver.resolve(targetNode);
                if (nextResolution > 0) {
                  if (next != 0) {
                    next = Math.min(next, nextResolution);
                  }
                  else {
                    next = nextResolution;
                  }
                }
              }
            }
          }
        }
        catch (Throwable ex) {
          LogHelper.warn(
              LOG,
              "Unable to discover target nodes",
              ex);
        }
        // Applies both when no resolver returned a positive delay and when the pass ended in an
        // exception.
        if (next == 0) {
          next = m_Config.getNodeResolutionPeriod().getMillis();
        }
        waitFor(next);
      }
      LOG.info(this + " exiting.");
    }
  }

  @Override
  public void destroy()
  {
    LOG.info("Destroying " + this);
    m_ServiceDaemon.destroy();
    LOG.info(this + " destroyed.");
  }

  @Override
  public String toString()
  {
    return ClassHelper.getShortClassName(getClass());
  }
}
