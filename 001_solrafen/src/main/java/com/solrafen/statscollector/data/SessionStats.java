/*
 * Holds one transfer session's details on top of Stats: server and client node ids, addresses and
 * ports, counters for arguments, paths, scans and directory creations, the initiator, operation
 * and cipher, and path, cookie, tag and token strings. Apart from plain accessors, getReportedBy
 * works out the reporting side from the initiator, and isOutgoing and isIncoming combine that with
 * the operation to classify the session's direction. toString lists this class's fields and then
 * appends the superclass's text.
 */
package com.solrafen.statscollector.data;

public class SessionStats extends Stats implements Cloneable
{
	private String			m_SessionUUID;
	private String			m_TransferId;
	private String			m_ServerNodeId;
	private String			m_ServerAddress;
	/**
	 * Ports are plain ints with no range check; a port never set reads as 0.
	 */
	private int				m_ServerSSHPort;
	private int				m_ServerFASPPort;
	private String			m_ClientNodeId;
	private String			m_ClientAddress;
	private int				m_ClientFASPPort;
	/**
	 * These counters default to 0 and each setter stores its value as given; related counts such
	 * as MkdirsAttempted, MkdirsFailed and MkdirsPassed are not tied to each other here.
	 */
	private int				m_ArgsAttempted;
	private int				m_ArgsCompleted;
	private int				m_PathsAttempted;
	private int				m_PathsFailed;
	private int				m_PathsIrreg;
	private int				m_PathsExcluded;
	private int				m_DirscansCompleted;
	private int				m_FilescansCompleted;
	private int				m_MkdirsAttempted;
	private int				m_MkdirsFailed;
	private int				m_MkdirsPassed;
	/**
	 * Stays null until set; getReportedBy then treats the session as server-reported, since only
	 * LOCAL maps to CLIENT.
	 */
	private Initiator		m_Initiator;
	private long			m_RetryTimeout;
	private String			m_ClientClusterId;
	private String			m_ServerClusterId;
	private String			m_ServerHostname;
	private String			m_User;
	/**
	 * Read by isOutgoing; a null or UNKNOWN value never matches, so such a session counts as
	 * incoming.
	 */
	private Operation		m_Operation;
	/**
	 * toString prints this field under the label EncryptionCipher rather than Cipher.
	 */
	private Cipher			m_Cipher;
	private String			m_SourcePath;
	private String			m_DestinationPath;
	private String			m_Cookie;
	private String			m_Tags;
	private String			m_Token;
	private String			m_ServerDocroot;
	private String			m_ClientDocroot;

	/**
	 * Another SessionStats kept beside this one; toString leaves it out, so printing a session
	 * never follows this link.
	 */
	private SessionStats	m_DbSessionStats;
	
	

	public String getSessionUUID ()
	{
		return m_SessionUUID;
	}
	
	
	
	public String getTransferId() {
		return m_TransferId;
	}



	public void setTransferId(String p_TransferId) {
		this.m_TransferId = p_TransferId;
	}



	public void setSessionUUID (String p_SessionUUID)
	{
		m_SessionUUID = p_SessionUUID;
	}

	public String getServerNodeId ()
	{
		return m_ServerNodeId;
	}

	public void setServerNodeId (String p_ServerNodeId)
	{
		m_ServerNodeId = p_ServerNodeId;
	}

	public String getServerAddress ()
	{
		return m_ServerAddress;
	}

	public void setServerAddress (String p_ServerAddress)
	{
		m_ServerAddress = p_ServerAddress;
	}

	public int getServerFASPPort ()
	{
		return m_ServerFASPPort;
	}

	public void setServerFASPPort (int p_ServerFASPPort)
	{
		m_ServerFASPPort = p_ServerFASPPort;
	}

	public int getServerSSHPort ()
	{
		return m_ServerSSHPort;
	}

	public void setServerSSHPort (int p_ServerSSHPort)
	{
		m_ServerSSHPort = p_ServerSSHPort;
	}

	public String getClientNodeId ()
	{
		return m_ClientNodeId;
	}

	public void setClientNodeId (String p_ClientNodeId)
	{
		m_ClientNodeId = p_ClientNodeId;
	}

	public String getClientAddress ()
	{
		return m_ClientAddress;
	}

	public void setClientAddress (String p_ClientAddress)
	{
		m_ClientAddress = p_ClientAddress;
	}

	public int getClientFASPPort ()
	{
		return m_ClientFASPPort;
	}

	public void setClientFASPPort (int p_ClientFASPPort)
	{
		m_ClientFASPPort = p_ClientFASPPort;
	}

	public int getArgsAttempted ()
	{
		return m_ArgsAttempted;
	}

	public void setArgsAttempted (int p_ArgsAttempted)
	{
		m_ArgsAttempted = p_ArgsAttempted;
	}

	public int getArgsCompleted ()
	{
		return m_ArgsCompleted;
	}

	public void setArgsCompleted (int p_ArgsCompleted)
	{
		m_ArgsCompleted = p_ArgsCompleted;
	}

	public int getPathsAttempted ()
	{
		return m_PathsAttempted;
	}

	public void setPathsAttempted (int p_PathsAttempted)
	{
		m_PathsAttempted = p_PathsAttempted;
	}

	public int getPathsFailed ()
	{
		return m_PathsFailed;
	}

	public void setPathsFailed (int p_PathsFailed)
	{
		m_PathsFailed = p_PathsFailed;
	}

	public int getPathsIrreg ()
	{
		return m_PathsIrreg;
	}

	public void setPathsIrreg (int p_PathsIrreg)
	{
		m_PathsIrreg = p_PathsIrreg;
	}

	public int getPathsExcluded ()
	{
		return m_PathsExcluded;
	}

	public void setPathsExcluded (int p_PathsExcluded)
	{
		m_PathsExcluded = p_PathsExcluded;
	}

	public int getDirscansCompleted ()
	{
		return m_DirscansCompleted;
	}

	public void setDirscansCompleted (int p_DirscansCompleted)
	{
		m_DirscansCompleted = p_DirscansCompleted;
	}

	public int getFilescansCompleted ()
	{
		return m_FilescansCompleted;
	}

	public void setFilescansCompleted (int p_FilescansCompleted)
	{
		m_FilescansCompleted = p_FilescansCompleted;
	}

	public int getMkdirsAttempted ()
	{
		return m_MkdirsAttempted;
	}

	public void setMkdirsAttempted (int p_MkdirsAttempted)
	{
		m_MkdirsAttempted = p_MkdirsAttempted;
	}

	public int getMkdirsFailed ()
	{
		return m_MkdirsFailed;
	}

	public void setMkdirsFailed (int p_MkdirsFailed)
	{
		m_MkdirsFailed = p_MkdirsFailed;
	}

	public int getMkdirsPassed ()
	{
		return m_MkdirsPassed;
	}

	public void setMkdirsPassed (int p_MkdirsPassed)
	{
		m_MkdirsPassed = p_MkdirsPassed;
	}

	public Initiator getInitiator ()
	{
		return m_Initiator;
	}

	public void setInitiator (Initiator p_Initiator)
	{
		m_Initiator = p_Initiator;
	}

	public long getRetryTimeout ()
	{
		return m_RetryTimeout;
	}

	public void setRetryTimeout (long p_RetryTimeout)
	{
		m_RetryTimeout = p_RetryTimeout;
	}

	public String getClientClusterId ()
	{
		return m_ClientClusterId;
	}

	public void setClientClusterId (String p_ClientClusterId)
	{
		m_ClientClusterId = p_ClientClusterId;
	}

	public String getServerClusterId ()
	{
		return m_ServerClusterId;
	}

	public void setServerClusterId (String p_ServerClusterId)
	{
		m_ServerClusterId = p_ServerClusterId;
	}

	public String getServerHostname ()
	{
		return m_ServerHostname;
	}

	public void setServerHostname (String p_ServerHostname)
	{
		m_ServerHostname = p_ServerHostname;
	}

	public String getUser ()
	{
		return m_User;
	}

	public void setUser (String p_User)
	{
		m_User = p_User;
	}

	public Operation getOperation ()
	{
		return m_Operation;
	}

	public void setOperation (Operation p_Operation)
	{
		m_Operation = p_Operation;
	}

	public Cipher getCipher ()
	{
		return m_Cipher;
	}

	public void setCipher (Cipher p_Cipher)
	{
		m_Cipher = p_Cipher;
	}

	public String getSourcePath ()
	{
		return m_SourcePath;
	}

	public void setSourcePath (String p_SourcePath)
	{
		m_SourcePath = p_SourcePath;
	}

	public String getDestinationPath ()
	{
		return m_DestinationPath;
	}

	public void setDestinationPath (String p_DestinationPath)
	{
		m_DestinationPath = p_DestinationPath;
	}

	public String getCookie ()
	{
		return m_Cookie;
	}

	public void setCookie (String p_Cookie)
	{
		m_Cookie = p_Cookie;
	}

	public String getTags ()
	{
		return m_Tags;
	}

	public void setTags (String p_Tags)
	{
		m_Tags = p_Tags;
	}

	public String getToken ()
	{
		return m_Token;
	}

	public void setToken (String p_Token)
	{
		m_Token = p_Token;
	}

	public String getServerDocroot() {
		return m_ServerDocroot;
	}



	public void setServerDocroot(String p_ServerDocroot) {
		m_ServerDocroot = p_ServerDocroot;
	}



	public String getClientDocroot() {
		return m_ClientDocroot;
	}



	public void setClientDocroot(String p_ClientDocroot) {
		m_ClientDocroot = p_ClientDocroot;
	}



	public SessionStats getDbSessionStats ()
	{
		return m_DbSessionStats;
	}

	/**
	 * Stores the given object itself, so later changes to it show through getDbSessionStats.
	 */
	public void setDbSessionStats (SessionStats p_DbSessionStats)
	{
		m_DbSessionStats = p_DbSessionStats;
	}

	/**
	 * Derived on every call rather than stored: LOCAL gives CLIENT, and REMOTE or null gives
	 * SERVER, so this method never returns CLIENT_AND_SERVER or UNKNOWN.
	 */
	public ReportedBy getReportedBy ()
	{
		return this.getInitiator() == Initiator.LOCAL ? ReportedBy.CLIENT : ReportedBy.SERVER;
	}
	
	/**
	 * Delegates to the superclass clone and casts the result, so callers get a SessionStats
	 * without a cast of their own.
	 */
	@Override
	public SessionStats clone () throws CloneNotSupportedException
	{
		return (SessionStats)super.clone();
	}
	
	/**
	 * Field order here differs from the declaration order (the docroots come before the paths),
	 * and the superclass text goes last with no separator beyond the trailing space.
	 */
	@Override
	public String toString ()
	{
		return
			"SessionUUID [" + m_SessionUUID + "] " +
			"TransferId [" + m_TransferId + "] " +
			"ServerNodeId [" + m_ServerNodeId + "] " +
			"ServerAddress [" + m_ServerAddress + "] " +
			"ServerSSHPort [" + m_ServerSSHPort + "] " +
			"ServerFASPPort [" + m_ServerFASPPort + "] " +
			"ClientNodeId [" + m_ClientNodeId + "] " +
			"ClientAddress [" + m_ClientAddress + "] " +
			"ClientFASPPort [" + m_ClientFASPPort + "] " +
			"ArgsAttempted [" + m_ArgsAttempted + "] " +
			"ArgsCompleted [" + m_ArgsCompleted + "] " +
			"PathsAttempted [" + m_PathsAttempted + "] " +
			"PathsFailed [" + m_PathsFailed + "] " +
			"PathsIrreg [" + m_PathsIrreg + "] " +
			"PathsExcluded [" + m_PathsExcluded + "] " +
			"DirscansCompleted [" + m_DirscansCompleted + "] " +
			"FilescansCompleted [" + m_FilescansCompleted + "] " +
			"MkdirsAttempted [" + m_MkdirsAttempted + "] " +
			"MkdirsFailed [" + m_MkdirsFailed + "] " +
			"MkdirsPassed [" + m_MkdirsPassed + "] " +
			"Initiator [" + m_Initiator + "] " +
			"RetryTimeout [" + m_RetryTimeout + "] " +
			"ClientClusterId [" + m_ClientClusterId + "] " +
			"ServerClusterId [" + m_ServerClusterId + "] " +
			"ServerHostname [" + m_ServerHostname + "] " +
			"User [" + m_User + "] " +
			"Operation [" + m_Operation + "] " +
			"EncryptionCipher [" + m_Cipher + "] " +
			"ServerDocroot [" + m_ServerDocroot + "] " +
			"ClientDocroot [" + m_ClientDocroot + "] " +
			"SourcePath [" + m_SourcePath + "] " +
			"DestinationPath [" + m_DestinationPath + "] " +
			"Cookie [" + m_Cookie + "] " +
			"Tags [" + m_Tags + "] " +
			"Token [" + m_Token + "] " +
			super.toString();
	}
	
	/**
	 * Outgoing means a client upload or a server download; e.g. initiator LOCAL with UPLOAD gives
	 * CLIENT and UPLOAD, so the result is true, while REMOTE with UPLOAD gives SERVER and UPLOAD,
	 * so it is false.
	 */
	public boolean isOutgoing()
	{
		return (this.getReportedBy() == ReportedBy.CLIENT && this.getOperation() == Operation.UPLOAD) || (this.getReportedBy() == ReportedBy.SERVER && this.getOperation() == Operation.DOWNLOAD);
	}
	
	
	/**
	 * The exact complement of isOutgoing, so any session with a null or UNKNOWN operation,
	 * whichever side reported it, counts as incoming.
	 */
	public boolean isIncoming()
	{
		return !this.isOutgoing();
	}
}
