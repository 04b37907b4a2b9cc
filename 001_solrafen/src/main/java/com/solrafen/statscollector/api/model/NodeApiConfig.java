/*
 * Holds how to reach one node's API: host, port, whether HTTPS is used, credentials, user type and
 * node type, plus a reference UUID that identifies the entry. Each constructor that takes
 * arguments assigns a fresh random UUID, while the empty one leaves it null for a setter to fill.
 * equals and hashCode cover the same fields. getBaseUri turns an address into a base URI using the
 * scheme and port held here.
 */
package com.solrafen.statscollector.api.model;

import com.solrafen.statscollector.data.SolrafenNode.NodeType;
import com.solrafen.statscollector.data.SolrafenNode.UserType;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class NodeApiConfig {
  private String m_RefUuid;
  private String m_HostName;
  private int m_Port;
  private boolean m_HttpsEnabled;

  private String m_User;
  private String m_EncryptedPassword;
  private String m_Password;
  private UserType m_UserType;
  private NodeType m_NodeType;

  public NodeApiConfig() {
  }

  /**
   * Shortcut for a plain entry: no user or passwords, HTTPS off, no user type, node type GEN3.
   */
  public NodeApiConfig(final String p_Host, final int p_Port) {
    this(p_Host, p_Port, null, null, false, null, NodeType.GEN3);
  }

  /**
   * Takes only the encrypted password; the decrypted one stays null, so toString prints null for
   * it.
   */
  public NodeApiConfig(final String p_HostName, final int p_Port, final String p_User,
      final String p_EncryptedPassword, final boolean p_HttpsEnabled, final UserType p_UserType,
      final NodeType p_NodeType) {
    this(p_HostName, p_Port, p_User, p_EncryptedPassword, null, p_HttpsEnabled, p_UserType,
        p_NodeType);
  }

  public NodeApiConfig(final String p_HostName, final int p_Port, final String p_User,
      final String p_EncryptedPassword, final String p_DecryptedPassword,
      final boolean p_HttpsEnabled, final UserType p_UserType, final NodeType p_NodeType) {
    // Random on every call, so two configs built from identical arguments are never equal, because
    // equals compares the UUID.
    m_RefUuid = UUID.randomUUID().toString();
    m_HostName = p_HostName;
    m_Port = p_Port;
    m_User = p_User;
    m_EncryptedPassword = p_EncryptedPassword;
    m_Password = p_DecryptedPassword;
    m_HttpsEnabled = p_HttpsEnabled;
    m_UserType = p_UserType;
    m_NodeType = p_NodeType;
  }

  public String getRefUuid() {
    return m_RefUuid;
  }


  public String getHostName() {
    return m_HostName;
  }

  public int getPort() {
    return m_Port;
  }

  public String getUser() {
    return m_User;
  }

  public String getEncryptedPassword() {
    return m_EncryptedPassword;
  }

  public String getPassword() {
    return m_Password;
  }

  public boolean isHttpsEnabled() {
    return m_HttpsEnabled;
  }

  public UserType getUserType() {
    return m_UserType;
  }

  public void setRefUuid(final String p_RefUuid) {
    m_RefUuid = p_RefUuid;
  }

  public void setHostName(final String p_Host) {
    m_HostName = p_Host;
  }

  public void setPort(final int p_Port) {
    m_Port = p_Port;
  }

  public void setHttpsEnabled(final boolean p_HttpsEnabled) {
    m_HttpsEnabled = p_HttpsEnabled;
  }

  public void setUser(final String p_User) {
    m_User = p_User;
  }

  public void setEncryptedPassword(final String p_EncryptedPassword) {
    m_EncryptedPassword = p_EncryptedPassword;
  }

  public void setPassword(final String p_DecryptedPassword) {
    m_Password = p_DecryptedPassword;
  }

  public void setUserType(final UserType p_UserType) {
    m_UserType = p_UserType;
  }

  public NodeType getNodeType() {
    return m_NodeType;
  }

  public void setNodeType(final NodeType p_NodeType) {
    m_NodeType = p_NodeType;
  }

  @Override
  public String toString() {
    // the decrypted password is masked, this text ends up in logs
    return "NodeApiConfig [m_RefUuid=" + m_RefUuid + ", m_HostName=" + m_HostName + ", m_Port="
        + m_Port + ", m_HttpsEnabled=" + m_HttpsEnabled + ", m_User=" + m_User
        + ", m_EncryptedPassword=" + m_EncryptedPassword + ", m_Password="
        + (m_Password == null ? null : "****")
        + ", m_UserType=" + m_UserType +", m_NodeType=" + m_NodeType + "]";
  }

  @Override
  public boolean equals(final Object p_Other) {
    if (this == p_Other) {
      return true;
    }
    if (p_Other == null) {
      return false;
    }

    if (p_Other instanceof NodeApiConfig == false) {
      return false;
    }

    final NodeApiConfig other = (NodeApiConfig) p_Other;
    // Compares every field except the encrypted password; a field that is null on both sides
    // counts as equal, since ObjectUtils.equals treats two nulls as equal.
    return ObjectUtils.equals(m_RefUuid, other.m_RefUuid)
        && ObjectUtils.equals(m_HostName, other.m_HostName) && m_Port == other.m_Port
        && ObjectUtils.equals(m_User, other.m_User)
        && ObjectUtils.equals(m_Password, other.m_Password)
        && m_HttpsEnabled == other.m_HttpsEnabled
        && ObjectUtils.equals(m_UserType, other.m_UserType)
        && ObjectUtils.equals(m_NodeType, other.m_NodeType);
  }

  @Override
  public int hashCode() {
    // Appends the same fields that equals compares, also leaving out the encrypted password, so
    // equal configs always hash alike.
    HashCodeBuilder codeBuilder = new HashCodeBuilder();
    return codeBuilder.append(m_HostName).append(m_Port).append(m_User).append(m_Password)
        .append(m_HttpsEnabled).append(m_RefUuid).append(m_UserType).append(m_NodeType).toHashCode();
  }

  /**
   * Resolves the text with InetAddress.getByName, which may do a name lookup for a host name; if
   * that fails, the text is used as given, without IPv6 brackets.
   */
  public String getBaseUri(final String p_IpAddress) {
    try {
      return getBaseUri(InetAddress.getByName(p_IpAddress));
    } catch (UnknownHostException ex) {
      return createBaseUriInternal(p_IpAddress);
    }
  }

  public String getBaseUri(final InetAddress p_IpAddress) {
    return createBaseUriInternal(escapeAddress(p_IpAddress));
  }

  private String createBaseUriInternal(final String p_IpAddress) {
    return (isHttpsEnabled() ? "https://" : "http://") + p_IpAddress + ":" + getPort();
  }
  
  private String escapeAddress(final InetAddress p_Addr) {
    // IPv6 literals contain colons, so they are bracketed to keep the port separator that follows
    // them unambiguous.
    if (p_Addr instanceof Inet6Address) {
      return "[" + p_Addr.getHostAddress() + "]";
    }
    return p_Addr.getHostAddress();
  }
}
