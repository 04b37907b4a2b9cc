/*
 * Holds one node command, either an add or a remove; each static factory fills exactly one of the
 * two fields and leaves the other null.
 */
package com.solrafen.statscollector.api.db;

import com.solrafen.statscollector.api.model.NodeApiConfig;

public class ApiCommandContainer {
  private AddNode m_AddNode;
  private RemoveNode m_RemoveNode;


  public static ApiCommandContainer addNode(final NodeApiConfig p_NodeApiConfig) {
    ApiCommandContainer container = new ApiCommandContainer();
    container.setAddNode(new AddNode(p_NodeApiConfig));
    return container;
  }

  /**
   * RemoveNode takes the ref UUID first, so the host name goes second; serialized through
   * JsonProcessor, removeNodeByHostName("h1") yields {"remove_node":{"host_name":"h1"}} because
   * null fields are dropped.
   */
  public static ApiCommandContainer removeNodeByHostName(final String p_HostName) {
    ApiCommandContainer container = new ApiCommandContainer();
    container.setRemoveNode(new RemoveNode(null, p_HostName));
    return container;
  }

  public static ApiCommandContainer removeNodeByRefUuid(final String p_RefUuid) {
    ApiCommandContainer container = new ApiCommandContainer();
    container.setRemoveNode(new RemoveNode(p_RefUuid, null));
    return container;
  }

  public AddNode getAddNode() {
    return m_AddNode;
  }

  public void setAddNode(AddNode p_AddNode) {
    m_AddNode = p_AddNode;
  }

  public RemoveNode getRemoveNode() {
    return m_RemoveNode;
  }

  public void setRemoveNode(RemoveNode p_RemoveNode) {
    m_RemoveNode = p_RemoveNode;
  }
}
