/*
 * Carries the node configuration for an add-node command; the empty constructor and the setter let
 * a mapper build it field by field.
 */
package com.solrafen.statscollector.api.db;

import com.solrafen.statscollector.api.model.NodeApiConfig;

public class AddNode {
  private NodeApiConfig m_NodeApiConfig;

  public AddNode() {
  }

  public AddNode(final NodeApiConfig p_NodeApiConfig) {
    m_NodeApiConfig = p_NodeApiConfig;
  }

  public NodeApiConfig getNodeApiConfig() {
    return m_NodeApiConfig;
  }

  public void setNodeApiConfig(NodeApiConfig p_NodeApiConfig) {
    m_NodeApiConfig = p_NodeApiConfig;
  }

}
