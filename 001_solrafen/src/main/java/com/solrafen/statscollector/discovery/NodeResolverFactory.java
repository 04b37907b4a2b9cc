/*
 * Picks the resolver for a target node: GEN4_CLUSTER targets get the single-address cluster
 * resolver and all other types get the DNS round-robin one. Both are obtained from the injector,
 * so their injected fields are filled in.
 */
package com.solrafen.statscollector.discovery;

import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.SolrafenNode;
import com.google.inject.Inject;
import com.google.inject.Injector;

public class NodeResolverFactory
{
  @Inject
  private Injector m_Injector;

  public NodeResolver create(TargetNodeConfig p_Config)
  {
    if (p_Config.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER) {
      return m_Injector.getInstance(
          NodeResolvers.ClusterNodeResolver.class);
    }
    return m_Injector.getInstance(
        NodeResolvers.DnsRoundRobinClusterNodeResolver.class);
  }
}
