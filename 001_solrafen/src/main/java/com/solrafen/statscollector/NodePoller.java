/*
 * Polls one node per call and reports which node types it can handle.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.data.SolrafenNode;

import java.util.List;

public interface NodePoller {
  void poll(SolrafenNode p_Node);
  void destroy();
  List<SolrafenNode.NodeType> getSupportedNodeTypes();
}
