/*
 * Holds the two resolvers that NodeResolverFactory chooses between, along with the shared
 * per-address work in AbstractNodeResolver. Both look up addresses for the target's host name and
 * pass each one to that shared method. It fetches node info and then the user type, marks the node
 * active and stores it. Afterwards the user type recorded on the config is persisted. Both always
 * return the configured resolution period.
 */
package com.solrafen.statscollector.discovery;

import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.PersistenceExceptionHandler;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.SolrafenNode;
import com.google.inject.Inject;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeResolvers
{
  static class ClusterNodeResolver
      extends AbstractNodeResolver
  {
    private final static Logger LOG =
        LoggerFactory.getLogger(ClusterNodeResolver.class);

    public long resolve(TargetNodeConfig p_TargetNodeConfig)
    {
      LOG.info("Resolving node {}", p_TargetNodeConfig);
      // Nothing is ever added to discovered here, so the loop condition is false after the first
      // pass and only one address is looked up.
      HashSet<InetAddress> discovered =
          new HashSet<InetAddress>();
      try {
        int addressCount = 0;
        do {
          addressCount = discovered.size();

          InetAddress address =
              InetAddress.getByName(p_TargetNodeConfig.getHostName());
          resolve(p_TargetNodeConfig, address, LOG);
        }
        while (addressCount < discovered.size());
      }
      catch (UnknownHostException ex) {
        LOG.warn("Cannot resolve " + p_TargetNodeConfig + ": " + ex);
      }
      // The user type is set on the config by a successful per-address resolve, in this call or an
      // earlier one.
      if (p_TargetNodeConfig.getUserType() != null) {
        try {
          m_Datastore.updateUserType(p_TargetNodeConfig);
        }
        catch (RuntimeException ex) {
          m_PersistenceExceptionHandler.handle(ex);
        }
      }

      return
          m_Config.getNodeResolutionPeriod().getMillis();

    }
  }

  static class DnsRoundRobinClusterNodeResolver
      extends AbstractNodeResolver
  {
    private final static Logger LOG =
        LoggerFactory.getLogger(DnsRoundRobinClusterNodeResolver.class);

    public long resolve(TargetNodeConfig p_TargetNodeConfig)
    {
      LOG.info("Resolving node {}", p_TargetNodeConfig);
      HashSet<InetAddress> discovered =
          new HashSet<InetAddress>();
      try {
        int addressCount = 0;
        do {
          addressCount = discovered.size();

          // A round-robin DNS name can return a different subset of addresses on each lookup. The
          // loop repeats while a pass finds anything new. For example, a pass returning A,B grows
          // the set to 2, a pass returning B,C adds C to make 3, and a pass returning A,C adds
          // nothing and stops.
          for (InetAddress addr :
              InetAddress.getAllByName(p_TargetNodeConfig.getHostName())) {
            // Each address is resolved at most once per call, even if resolving it failed.
            if (!discovered.contains(addr)) {
              discovered.add(addr);
              resolve(p_TargetNodeConfig, addr, LOG);
            }
          }
        }
        while (addressCount < discovered.size());
      }
      catch (UnknownHostException ex) {
        LOG.warn("Cannot resolve " + p_TargetNodeConfig + ": " + ex);
      }
      if (p_TargetNodeConfig.getUserType() != null) {
        try {
          m_Datastore.updateUserType(p_TargetNodeConfig);
        }
        catch (RuntimeException ex) {
          m_PersistenceExceptionHandler.handle(ex);
        }
      }
      return
          m_Config.getNodeResolutionPeriod().getMillis();

    }
  }

  private static abstract class AbstractNodeResolver
      implements NodeResolver
  {
    @Inject
    protected NodeInfoCollector m_NodeInfoCollector;
    @Inject
    protected UserInfoCollector m_UserInfoCollector;
    @Inject
    protected Datastore m_Datastore;
    @Inject
    protected StatsCollectorConfig m_Config;
    @Inject
    protected PersistenceExceptionHandler m_PersistenceExceptionHandler;

    /**
     * Returns true only when node info and user type were both obtained and the datastore update
     * succeeded.
     */
    protected boolean resolve(
        TargetNodeConfig p_TargetNodeConfig, InetAddress p_Addr, Logger p_Logger)
    {
      SolrafenNode node =
          m_NodeInfoCollector.queryNodeInfo(
              p_TargetNodeConfig, p_Addr);
      if (node != null) {
        SolrafenNode.UserType type =
            m_UserInfoCollector.queryUserInfo(p_TargetNodeConfig, p_Addr);
        // A null user type means the access key query or its parsing failed, so the node is not
        // stored.
        if (type == null) {
          return false;
        }
        node.setUserType(type);
        // Writing the type onto the shared config is what the concrete resolvers later persist
        // through updateUserType.
        p_TargetNodeConfig.setUserType(type);
        node.setNodeType(p_TargetNodeConfig.getNodeType());
        node.setNodeStatus(SolrafenNode.NodeStatus.ACTIVE);
        try {
          boolean isNew =
              m_Datastore.updateNodeInfo(node);
          if (isNew) {
            p_Logger.info("Discovered new node {}",
                          node);
          }
          return true;
        }
        catch (RuntimeException ex) {
          m_PersistenceExceptionHandler.handle(ex);
        }
      }
      return false;
    }
  }

}
