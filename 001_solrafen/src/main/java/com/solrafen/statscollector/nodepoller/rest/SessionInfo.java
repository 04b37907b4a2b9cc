/*
 * Mutable record of one session: start and end dates, token, cookie, direction, server and client
 * endpoints, addresses and ports, user, rate policy and rates, cipher, source and destination
 * paths, transport, a set of counters, a retry count, meta tags, and node, cluster and docroot
 * values for each side. Each setter stores its argument unchanged and each getter returns it, with
 * nothing derived or checked. Lists of these are carried by SessionInfoResult, which
 * SessionInfoResultMessage wraps.
 */
package com.solrafen.statscollector.nodepoller.rest;

import java.util.Date;

/**
 * Only the fields below are declared here; everything else an instance carries is inherited from
 * SessionStatistics.
 */
public class SessionInfo
        extends SessionStatistics
{
    /**
     * Dates and Strings stay null until set; a Date is mutable and kept by reference, so changing
     * it after passing it in changes this record.
     */
    Date m_StartDate;
    Date m_EndDate;
    /**
     * Token and cookie are opaque Strings here; nothing in this class parses or checks them.
     */
    String m_Token;
    String m_Cookie;
    String m_Direction;
    /**
     * Server side holds an endpoint, an address, an SSH port and a FASP port; the int ports read 0
     * when never set, since primitives cannot be null.
     */
    String m_ServerEndpoint;
    String m_ServerAddress;
    int m_ServerSshPort;
    int m_ServerFaspPort;
    String m_User;
    /**
     * Client side mirrors the server fields except that it has no SSH port, only a FASP port.
     */
    String m_ClientEndpoint;
    String m_ClientAddress;
    int m_ClientFaspPort;
    String m_RatePolicy;
    /**
     * Target and minimum rate are long values that default to 0 and are stored independently of
     * each other.
     */
    long m_TargetRate;
    long m_MinimumRate;
    /**
     * Cipher, paths and transport are plain Strings stored as given and null until set.
     */
    String m_EncryptionCipher;
    String m_SourcePath;
    String m_DestinationPath;
    String m_Transport;
    /**
     * These thirteen int counters default to 0 and are each set on their own; nothing ties them
     * together, so for example m_MkdirsPassed is not computed from attempted minus failed but is
     * whatever its setter was given.
     */
    int m_ArgsAttempted;
    int m_ArgsCompleted;
    int m_PathsAttempted;
    int m_PathsFailed;
    int m_PathsIrreg;
    int m_PathsExcluded;
    int m_DirscansCompleted;
    int m_FilescansCompleted;
    int m_MkdirsAttempted;
    int m_MkdirsFailed;
    int m_MkdirsPassed;
    int m_FilesAttempted;
    int m_FilesSkipped;
    /**
     * The retry count is a long, unlike the int counters above.
     */
    long m_TransferRetry;
    /**
     * Meta tags are one String, not a list, so any structure inside it is left to callers.
     */
    String m_MetaTags;
    /**
     * Hostname and the node and cluster identifiers for each side are Strings, null until set.
     */
    String m_ServerHostname;
    String m_ServerNodeId;
    String m_ClientNodeId;
    String m_ServerClusterId;
    String m_ClientClusterId;
    /**
     * The two docroot fields are private while the rest are package-private, so other code in this
     * package must use the accessors for these two but may touch the others directly.
     */
    private String m_ServerDocroot;
    private String m_ClientDocroot;

    public Date getStartDate()
    {
        return m_StartDate;
    }
    public void setStartDate(Date p_StartDate)
    {
        this.m_StartDate = p_StartDate;
    }
    public Date getEndDate()
    {
        return m_EndDate;
    }
    public void setEndDate(Date p_EndDate)
    {
        this.m_EndDate = p_EndDate;
    }
    public String getToken()
    {
        return m_Token;
    }
    public void setToken(String p_Token)
    {
        this.m_Token = p_Token;
    }
    public String getCookie()
    {
        return m_Cookie;
    }
    public void setCookie(String p_Cookie)
    {
        this.m_Cookie = p_Cookie;
    }
    /**
     * Holds the direction as a free String, the same type the SessionFilter direction uses, with
     * no set of allowed values here.
     */
    public String getDirection()
    {
        return m_Direction;
    }
    public void setDirection(String p_Direction)
    {
        this.m_Direction = p_Direction;
    }
    public String getServerEndpoint()
    {
        return m_ServerEndpoint;
    }
    public void setServerEndpoint(String p_ServerEndpoint)
    {
        this.m_ServerEndpoint = p_ServerEndpoint;
    }
    public String getServerAddress()
    {
        return m_ServerAddress;
    }
    public void setServerAddress(String p_ServerAddress)
    {
        this.m_ServerAddress = p_ServerAddress;
    }
    /**
     * Returns 0 when never set, which cannot be told apart from a port explicitly set to 0.
     */
    public int getServerSshPort()
    {
        return m_ServerSshPort;
    }
    public void setServerSshPort(int p_ServerSshPort)
    {
        this.m_ServerSshPort = p_ServerSshPort;
    }
    public int getServerFaspPort()
    {
        return m_ServerFaspPort;
    }
    public void setServerFaspPort(int p_ServerFaspPort)
    {
        this.m_ServerFaspPort = p_ServerFaspPort;
    }
    public String getUser()
    {
        return m_User;
    }
    public void setUser(String p_User)
    {
        this.m_User = p_User;
    }
    public String getClientEndpoint()
    {
        return m_ClientEndpoint;
    }
    public void setClientEndpoint(String p_ClientEndpoint)
    {
        this.m_ClientEndpoint = p_ClientEndpoint;
    }
    public String getClientAddress()
    {
        return m_ClientAddress;
    }
    public void setClientAddress(String p_ClientAddress)
    {
        this.m_ClientAddress = p_ClientAddress;
    }
    public int getClientFaspPort()
    {
        return m_ClientFaspPort;
    }
    public void setClientFaspPort(int p_ClientFaspPort)
    {
        this.m_ClientFaspPort = p_ClientFaspPort;
    }
    public String getRatePolicy()
    {
        return m_RatePolicy;
    }
    public void setRatePolicy(String p_RatePolicy)
    {
        this.m_RatePolicy = p_RatePolicy;
    }
    public long getTargetRate()
    {
        return m_TargetRate;
    }
    public void setTargetRate(long p_TargetRate)
    {
        this.m_TargetRate = p_TargetRate;
    }
    public long getMinimumRate()
    {
        return m_MinimumRate;
    }
    public void setMinimumRate(long p_MinimumRate)
    {
        this.m_MinimumRate = p_MinimumRate;
    }
    public String getEncryptionCipher()
    {
        return m_EncryptionCipher;
    }
    public void setEncryptionCipher(String p_EncryptionCipher)
    {
        this.m_EncryptionCipher = p_EncryptionCipher;
    }
    public String getSourcePath()
    {
        return m_SourcePath;
    }
    public void setSourcePath(String p_SourcePath)
    {
        this.m_SourcePath = p_SourcePath;
    }
    public String getDestinationPath()
    {
        return m_DestinationPath;
    }
    public void setDestinationPath(String p_DestinationPath)
    {
        this.m_DestinationPath = p_DestinationPath;
    }
    public String getTransport()
    {
        return m_Transport;
    }
    public void setTransport(String p_Transport)
    {
        this.m_Transport = p_Transport;
    }
    public int getArgsAttempted()
    {
        return m_ArgsAttempted;
    }
    public void setArgsAttempted(int p_ArgsAttempted)
    {
        this.m_ArgsAttempted = p_ArgsAttempted;
    }
    public int getArgsCompleted()
    {
        return m_ArgsCompleted;
    }
    public void setArgsCompleted(int p_ArgsCompleted)
    {
        this.m_ArgsCompleted = p_ArgsCompleted;
    }
    public int getPathsAttempted()
    {
        return m_PathsAttempted;
    }
    public void setPathsAttempted(int p_PathsAttempted)
    {
        this.m_PathsAttempted = p_PathsAttempted;
    }
    public int getPathsFailed()
    {
        return m_PathsFailed;
    }
    public void setPathsFailed(int p_PathsFailed)
    {
        this.m_PathsFailed = p_PathsFailed;
    }
    public int getPathsIrreg()
    {
        return m_PathsIrreg;
    }
    public void setPathsIrreg(int p_PathsIrreg)
    {
        this.m_PathsIrreg = p_PathsIrreg;
    }
    public int getPathsExcluded()
    {
        return m_PathsExcluded;
    }
    public void setPathsExcluded(int p_PathsExcluded)
    {
        this.m_PathsExcluded = p_PathsExcluded;
    }
    public int getDirscansCompleted()
    {
        return m_DirscansCompleted;
    }
    public void setDirscansCompleted(int p_DirscansCompleted)
    {
        this.m_DirscansCompleted = p_DirscansCompleted;
    }
    public int getFilescansCompleted()
    {
        return m_FilescansCompleted;
    }
    public void setFilescansCompleted(int p_FilescansCompleted)
    {
        this.m_FilescansCompleted = p_FilescansCompleted;
    }
    public int getMkdirsAttempted()
    {
        return m_MkdirsAttempted;
    }
    public void setMkdirsAttempted(int p_MkdirsAttempted)
    {
        this.m_MkdirsAttempted = p_MkdirsAttempted;
    }
    public int getMkdirsFailed()
    {
        return m_MkdirsFailed;
    }
    public void setMkdirsFailed(int p_MkdirsFailed)
    {
        this.m_MkdirsFailed = p_MkdirsFailed;
    }
    public int getMkdirsPassed()
    {
        return m_MkdirsPassed;
    }
    public void setMkdirsPassed(int p_MkdirsPassed)
    {
        this.m_MkdirsPassed = p_MkdirsPassed;
    }
    public int getFilesAttempted()
    {
        return m_FilesAttempted;
    }
    public void setFilesAttempted(int p_FilesAttempted)
    {
        this.m_FilesAttempted = p_FilesAttempted;
    }
    public int getFilesSkipped()
    {
        return m_FilesSkipped;
    }
    public void setFilesSkipped(int p_FilesSkipped)
    {
        this.m_FilesSkipped = p_FilesSkipped;
    }
    /**
     * Takes a long, so a caller passing an int count is widened without loss.
     */
    public long getTransferRetry()
    {
        return m_TransferRetry;
    }
    public void setTransferRetry(long p_TransferRetry)
    {
        this.m_TransferRetry = p_TransferRetry;
    }
    public String getMetaTags()
    {
        return m_MetaTags;
    }
    public void setMetaTags(String p_MetaTags)
    {
        this.m_MetaTags = p_MetaTags;
    }
    public String getServerHostname()
    {
        return m_ServerHostname;
    }
    public void setServerHostname(String p_ServerHostname)
    {
        this.m_ServerHostname = p_ServerHostname;
    }
    public String getServerNodeId()
    {
        return m_ServerNodeId;
    }
    public void setServerNodeId(String p_ServerNodeId)
    {
        this.m_ServerNodeId = p_ServerNodeId;
    }
    public String getClientNodeId()
    {
        return m_ClientNodeId;
    }
    public void setClientNodeId(String p_ClientNodeId)
    {
        this.m_ClientNodeId = p_ClientNodeId;
    }
    public String getServerClusterId()
    {
        return m_ServerClusterId;
    }
    public void setServerClusterId(String p_ServerClusterId)
    {
        this.m_ServerClusterId = p_ServerClusterId;
    }
    public String getClientClusterId()
    {
        return m_ClientClusterId;
    }
    public void setClientClusterId(String p_ClientClusterId)
    {
        this.m_ClientClusterId = p_ClientClusterId;
    }
    /**
     * Returns the private docroot, which other classes can reach only through this getter.
     */
    public String getServerDocroot()
    {
        return m_ServerDocroot;
    }
    public void setServerDocroot(String p_ServerDocroot)
    {
        this.m_ServerDocroot = p_ServerDocroot;
    }
    public String getClientDocroot()
    {
        return m_ClientDocroot;
    }
    /**
     * Setter for the other private field, the only way for code outside this class to change it.
     */
    public void setClientDocroot(String p_ClientDocroot)
    {
        this.m_ClientDocroot = p_ClientDocroot;
    }
}
