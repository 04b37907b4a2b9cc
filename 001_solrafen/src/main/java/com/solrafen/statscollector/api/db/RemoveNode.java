/*
 * Names the node that a remove command targets, by host name or by reference UUID; the factories
 * in ApiCommandContainer set one of the two and leave the other null.
 */
package com.solrafen.statscollector.api.db;

public class RemoveNode {
  private String m_HostName;
  private String m_RefUuid;

  public RemoveNode() {
  }
  
  public RemoveNode(final String p_RefUuid, final String p_HostName) {
    m_RefUuid = p_RefUuid;
    m_HostName = p_HostName;
  }

  public String getHostName() {
    return m_HostName;
  }

  public void setHostName(final String p_HostName) {
    m_HostName = p_HostName;
  }

  public String getRefUuid() {
    return m_RefUuid;
  }

  public void setRefUuid(String p_RefUuid) {
    m_RefUuid = p_RefUuid;
  }
}
