/*
 * Describes one polled node: its address and identity, the values the node reported about itself,
 * polling and keep-alive timestamps, status flags and iteration tokens, all held in a mutable
 * bean. Optional timestamps are kept as nullable Long fields but read through valueOf, which turns
 * an unset value into Long.MIN_VALUE, while toStringLong prints them as empty text instead.
 * Equality and hashing rest on host address and user type, plus the user name for ACCESS_KEY
 * nodes, so two objects with different IDs or UUIDs can still be equal. The cluster id falls back
 * to the UUID when none was set.
 */
package com.solrafen.statscollector.data;

import com.castify.common.util.DateHelper;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class SolrafenNode {

    public static enum NodeStatus { ACTIVE, ERROR, DISABLED }
    public static enum NodeType { GEN3, GEN4_NODE, GEN4_CLUSTER, GEN5, TEST_NODE_POLLER }
    public static enum PollStatus { IDLE, LOCKED }
    public static enum UserType { ACCESS_KEY, NODED }

    private long m_ID;

    private Date m_CreatedAt;
    private Date m_UpdatedAt;

    private String m_HostName;

    private String m_HostAddress;

    private String m_UUID;

    private String m_ReportedCentralUri;

    private String m_ReportedHostname;

    private Integer m_ReportedActiveSessions;

    private String m_ReportedLoggerVersion;

    private String m_ReportedOs;

    private String m_ReportedOsVersion;

    private String m_ReportedFrom;

    //  Last time something was reported by the node on this entity.
    private Date m_ReportedAt;

    private String m_User;
    private UserType m_UserType;

    /**
     * Null until set; the setters take a primitive long, so once assigned this and the other Long
     * timestamps cannot be cleared through this class.
     */
    private Long m_LastPollTs;

    //  The timestamp marking the last time that this node was contacted successfully.
    private Long m_LastSuccessfulPollTs;

    private String m_OwnerUUID;

    private Long m_KeepAliveTs;

    /**
     * Defaults to ACTIVE, and poll status defaults to IDLE, so a freshly built node reports ACTIVE
     * and IDLE until told otherwise.
     */
    private NodeStatus m_NodeStatus = NodeStatus.ACTIVE;

    private String m_SessionIterationToken;

    private String m_FileTransfersIterationToken;

    private PollStatus m_PollStatus = PollStatus.IDLE;

    private String m_ErrorDescription;

    private NodeType m_NodeType;

    private String m_ClusterId;

    /**
     * Stamps both creation and update times with the current time and sets an empty user of type
     * NODED, so a new node's equality depends on host address alone.
     */
    public SolrafenNode() {
        m_CreatedAt = new Date();
        setUpdatedAt(new Date());
        m_User = "";
        m_UserType = UserType.NODED;
    }

    public long getID() {
        return m_ID;
    }

    public void setID(long p_ID) {
        m_ID = p_ID;
    }

    public String getUUID() {
        return m_UUID;
    }

    public void setUUID(String p_UUID) {
        m_UUID = p_UUID;
    }

    public String getHostAddress() {
        return m_HostAddress;
    }

    public void setHostAddress(String p_HostAddress) {
        m_HostAddress = p_HostAddress;
    }

    /**
     * Returns Long.MIN_VALUE if no poll time was ever set, so callers comparing timestamps see an
     * unset value as smaller than any real one.
     */
    public long getLastPollTs() {
        return valueOf(m_LastPollTs);
    }

    public void setLastPollTs(long p_LastPollTs) {
        m_LastPollTs = p_LastPollTs;
    }

    public long getLastSuccessfulPollTs() {
        return valueOf(m_LastSuccessfulPollTs);
    }

    public void setLastSuccessfulPollTs(long p_LastSuccessfulPollTs) {
        m_LastSuccessfulPollTs = p_LastSuccessfulPollTs;
    }

    public String getOwnerUUID() {
        return m_OwnerUUID;
    }

    public void setOwnerUUID(String p_OwnerUUID) {
        m_OwnerUUID = p_OwnerUUID;
    }

    public long getKeepAliveTs() {
        return valueOf(m_KeepAliveTs);
    }

    public void setKeepAliveTs(long p_KeepAliveTs) {
        m_KeepAliveTs = p_KeepAliveTs;
    }

    public NodeStatus getNodeStatus() {
        return m_NodeStatus;
    }

    public void setNodeStatus(NodeStatus p_NodeStatus) {
        m_NodeStatus = p_NodeStatus;
    }

    public String getSessionIterationToken() {
        return m_SessionIterationToken;
    }

    public void setSessionIterationToken(String p_IterationToken) {
        m_SessionIterationToken = p_IterationToken;
    }

    public String getFileTransferIterationToken() {
        return m_FileTransfersIterationToken;
    }

    public void setFileTransferIterationToken(String p_IterationToken) {
        m_FileTransfersIterationToken = p_IterationToken;
    }

    public PollStatus getPollStatus() {
        return m_PollStatus;
    }

    public void setPollStatus(PollStatus p_PollStatus) {
        m_PollStatus = p_PollStatus;
    }

    public String getReportedCentralUri() {
        return m_ReportedCentralUri;
    }

    public void setReportedCentralUri(String p_ReportedCentralUri) {
        m_ReportedCentralUri = p_ReportedCentralUri;
    }

    public Date getCreatedAt() {
        return m_CreatedAt;
    }

    public void setCreatedAt(Date p_CreatedAt) {
        m_CreatedAt = p_CreatedAt;
    }

    public String getHostName() {
        return m_HostName;
    }

    public void setHostName(String p_HostName) {
        m_HostName = p_HostName;
    }

    /**
     * Null becomes the empty string, so m_User is never null after this setter and equals compares
     * two non-null users.
     */
    public void setUser(String p_User) {
        m_User = (p_User == null) ? "" : p_User;
    }

    public String getUser() {
        return m_User;
    }

    public void setUserType(UserType p_UserType) {
        m_UserType = p_UserType;
    }

    public UserType getUserType() {
        return m_UserType;
    }

    public String getReportedHostname() {
        return m_ReportedHostname;
    }

    public void setReportedHostname(String p_ReportedHostname) {
        m_ReportedHostname = p_ReportedHostname;
    }

    public Integer getReportedActiveSessions() {
        return m_ReportedActiveSessions;
    }

    public void setReportedActiveSessions(Integer p_ReportedActiveSessions) {
        m_ReportedActiveSessions = p_ReportedActiveSessions;
    }

    public String getReportedLoggerVersion() {
        return m_ReportedLoggerVersion;
    }

    public void setReportedLoggerVersion(String p_ReportedLoggerVersion) {
        m_ReportedLoggerVersion = p_ReportedLoggerVersion;
    }

    public String getReportedOs() {
        return m_ReportedOs;
    }

    public void setReportedOs(String p_ReportedOs) {
        m_ReportedOs = p_ReportedOs;
    }

    public String getReportedOsVersion() {
        return m_ReportedOsVersion;
    }

    public void setReportedOsVersion(String p_ReportedOsVersion) {
        m_ReportedOsVersion = p_ReportedOsVersion;
    }

    public String getReportedFrom() {
        return m_ReportedFrom;
    }

    public void setReportedFrom(String p_ReportedFrom) {
        m_ReportedFrom = p_ReportedFrom;
    }

    public Date getReportedAt() {
        return m_ReportedAt;
    }

    public void setReportedAt(Date p_ReportedAt) {
        m_ReportedAt = p_ReportedAt;
    }

    public void setUpdatedAt(Date p_UpdatedAt) {
        m_UpdatedAt = p_UpdatedAt;
    }

    public Date getUpdatedAt() {
        return m_UpdatedAt;
    }

    public String getErrorDescription() {
        return m_ErrorDescription;
    }

    /**
     * Caps the stored text at 255 characters: a 300-character input keeps characters 0 to 254 and
     * drops the last 45, while null and shorter text are stored unchanged.
     */
    public void setErrorDescription(String p_ErrorDescription) {
        if ((p_ErrorDescription != null) && (p_ErrorDescription.length() > 255)) {
            m_ErrorDescription = p_ErrorDescription.substring(0, 255);
        }
        else {
            m_ErrorDescription = p_ErrorDescription;
        }
    }

    /**
     * Falls back to the UUID when no cluster id was set, so a node with UUID u and no cluster id
     * reports u; it returns null only if both are null.
     */
    public String getClusterId() {
        return (m_ClusterId != null) ? m_ClusterId : m_UUID;
    }

    public void setClusterId(String p_ClusterId) {
        m_ClusterId = p_ClusterId;
    }

    public NodeType getNodeType() {
        return m_NodeType;
    }

    public void setNodeType(NodeType nodeType) {
        m_NodeType = nodeType;
    }

    @Override
    public String toString() {
        return "uuid [" + m_UUID + "] host name [" + m_HostName + "] user [" + m_User + "]";
    }

    /**
     * Longer form of toString: unset timestamps print as empty brackets rather than the
     * Long.MIN_VALUE the getters return, and the error part is added only when an error
     * description exists.
     */
    public String toStringLong() {
        String error = (m_ErrorDescription == null) ? "" : " error [" + m_ErrorDescription + "]";

        return "uuid [" + m_UUID + "] cluster id [" + getClusterId() + "] host [" + m_HostAddress + "] name [" + m_HostName + "] owner [" + m_OwnerUUID + "] node status [" + m_NodeStatus
                + "] poll status [" + m_PollStatus + "] " + "last poll [" + ((m_LastPollTs == null) ? "" : DateHelper.toString(m_LastPollTs.longValue())) + "] last success poll ["
                + ((m_LastSuccessfulPollTs == null) ? "" : DateHelper.toString(m_LastSuccessfulPollTs.longValue())) + "] " + "keep alive ["
                + ((m_KeepAliveTs == null) ? "" : DateHelper.toString(m_KeepAliveTs.longValue())) + "] " + "iteration token [" + m_SessionIterationToken + "] " + "user [" + m_User
                + "] user type [" + m_UserType + "] node type [" + m_NodeType + "]" + error;
    }

    /**
     * Converts a nullable timestamp to a primitive, using Long.MIN_VALUE as the marker for never
     * set.
     */
    private long valueOf(Long p_Value) {
        return (p_Value == null) ? Long.MIN_VALUE : p_Value.longValue();
    }

    /**
     * Two nodes are equal when their host addresses match, null-safely, and their user types
     * match; for ACCESS_KEY nodes the user names must match as well, while for other types the
     * user is ignored. Example: two NODED nodes at the same address with users a and b are equal.
     */
    @Override
    public boolean equals(Object p_Other) {
        if (this == p_Other) return true;
        if (p_Other instanceof SolrafenNode == false) return false;
        SolrafenNode other = (SolrafenNode)p_Other;
        return ObjectUtils.equals(m_HostAddress, other.m_HostAddress) && m_UserType == other.m_UserType && 
                ((m_UserType == UserType.ACCESS_KEY && ObjectUtils.equals(m_User, other.m_User)) || (m_UserType != UserType.ACCESS_KEY));
    }

    /**
     * Hashes only host address and user type, a subset of what equals compares, so equal nodes
     * always hash alike; adding a field here that equals does not check would break that.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(m_HostAddress).append(m_UserType).toHashCode();
    }
}
