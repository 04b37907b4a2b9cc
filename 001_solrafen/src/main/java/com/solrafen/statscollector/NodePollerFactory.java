/*
 * Builds a lookup from node type to poller out of the injected set of pollers, then answers
 * lookups by type.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.data.SolrafenNode;
import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Set;

public class NodePollerFactory {

  private HashMap<SolrafenNode.NodeType, NodePoller> nodePollerTypeLookup;

  @Inject
  public NodePollerFactory(Set<NodePoller> nodePollers) {
    setNodePollerLookup(nodePollers);
  }

  private void setNodePollerLookup(Set<NodePoller> nodePollers) {
    nodePollerTypeLookup = new HashMap<SolrafenNode.NodeType, NodePoller>();

    // If two pollers list the same type, the one iterated later replaces the earlier.
    for (NodePoller nodePoller : nodePollers) {
      for (SolrafenNode.NodeType nodeType : nodePoller.getSupportedNodeTypes()) {
        nodePollerTypeLookup.put(nodeType, nodePoller);
      }
    }

  }

  /**
   * Returns null for a type that no poller lists.
   */
  public NodePoller getNodePoller(SolrafenNode.NodeType nodeType) {
    return nodePollerTypeLookup.get(nodeType);
  }
}
