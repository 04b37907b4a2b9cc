/*
 * Rolls the statistics of all sessions of one transfer into a single record, on top of the
 * inherited counters. aggregateFirstSession copies every field from the opening session and sets
 * the session count to one; the other aggregate methods add to what is already stored. A further
 * session that becomes the latest goes through aggregateNewLastSession, a newer report of the
 * current latest session through aggregateLastSession, and an earlier session not yet counted
 * through aggregateOldMissingSession. Each of these three calls complementGeneralInfo to merge the
 * reporter, docroots and paths. Every aggregate method sets m_HasChanged, and m_NeedDistinctStats
 * turns true when a second session is added.
 */
package com.solrafen.statscollector.data;

public class TransferStats extends Stats {
    private String m_TransferId;
    /**
     * Starts from the first session's value. complementGeneralInfo widens it to CLIENT_AND_SERVER
     * once a session reports something different, and it never narrows back.
     */
    private ReportedBy m_ReportedBy;
    /**
     * Changed only when a session is added as the new latest. Old-missing and re-reported sessions
     * leave it unchanged.
     */
    private String m_LastSessionId;
    /**
     * Set to 1 by the first session and incremented for each new-last or old-missing session. A
     * re-report of the latest session leaves it unchanged, because that session is already
     * counted.
     */
    private int m_SessionCount;
    private long m_RetryTimeout;
    /**
     * Falls back to the session's node id when it has no cluster id, and m_ServerClusterId does
     * the same. Both are set only by aggregateFirstSession.
     */
    private String m_ClientClusterId;
    private String m_ServerClusterId;
    private String m_ServerHostname;
    private String m_User;
    private Operation m_Operation;
    private Cipher m_Cipher;
    /**
     * Updated after the first session only from outgoing sessions; m_DestinationPath is updated
     * only from sessions that are not outgoing.
     */
    private String m_SourcePath;
    private String m_DestinationPath;
    private String m_Cookie;
    private String m_Tags;
    private String m_Token;
    /**
     * Both docroots are filled at most once after the first session: a later session supplies a
     * docroot only while the stored one is still null.
     */
    private String m_ServerDocroot;
    private String m_ClientDocroot;
    /**
     * Changed only through its setter; nothing in this class reads it.
     */
    private boolean m_LoadedFromDB;
    /**
     * Set true by every aggregate method and by any merge that alters a value. No method here
     * clears it.
     */
    private boolean m_HasChanged;
    /**
     * False after the first session. It becomes true when a second session is added, and
     * aggregateLastSession clears it while only one session is counted.
     */
    private boolean m_NeedDistinctStats;

    public String getTransferId() {
        return m_TransferId;
    }

    public void setTransferId(String p_TransferId) {
        m_TransferId = p_TransferId;
    }

    public ReportedBy getReportedBy() {
        return m_ReportedBy;
    }

    public void setReportedBy(ReportedBy p_ReportedBy) {
        m_ReportedBy = p_ReportedBy;
    }

    public String getLastSessionId() {
        return m_LastSessionId;
    }

    public void setLastSessionId(String p_LastSessionId) {
        m_LastSessionId = p_LastSessionId;
    }

    public int getSessionCount() {
        return m_SessionCount;
    }

    public void setSessionCount(int p_SessionCount) {
        m_SessionCount = p_SessionCount;
    }

    public long getRetryTimeout() {
        return m_RetryTimeout;
    }

    public void setRetryTimeout(long p_RetryTimeout) {
        m_RetryTimeout = p_RetryTimeout;
    }

    public String getClientClusterId() {
        return m_ClientClusterId;
    }

    public void setClientClusterId(String p_ClientClusterId) {
        m_ClientClusterId = p_ClientClusterId;
    }

    public String getServerClusterId() {
        return m_ServerClusterId;
    }

    public void setServerClusterId(String p_ServerClusterId) {
        m_ServerClusterId = p_ServerClusterId;
    }

    public String getServerHostname() {
        return m_ServerHostname;
    }

    public void setServerHostname(String p_ServerHostname) {
        m_ServerHostname = p_ServerHostname;
    }

    public String getUser() {
        return m_User;
    }

    public void setUser(String p_User) {
        m_User = p_User;
    }

    public Operation getOperation() {
        return m_Operation;
    }

    public void setOperation(Operation p_Operation) {
        m_Operation = p_Operation;
    }

    public Cipher getCipher() {
        return m_Cipher;
    }

    public void setCipher(Cipher p_Cipher) {
        m_Cipher = p_Cipher;
    }

    public String getSourcePath() {
        return m_SourcePath;
    }

    public void setSourcePath(String p_SourcePath) {
        m_SourcePath = p_SourcePath;
    }

    public String getDestinationPath() {
        return m_DestinationPath;
    }

    public void setDestinationPath(String p_DestinationPath) {
        m_DestinationPath = p_DestinationPath;
    }

    public String getCookie() {
        return m_Cookie;
    }

    public void setCookie(String p_Cookie) {
        m_Cookie = p_Cookie;
    }

    public String getTags() {
        return m_Tags;
    }

    public void setTags(String p_Tags) {
        m_Tags = p_Tags;
    }

    public String getToken() {
        return m_Token;
    }

    public void setToken(String p_Token) {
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

    public boolean isLoadedFromDB() {
        return m_LoadedFromDB;
    }

    public void setLoadedFromDB(boolean p_Val) {
        m_LoadedFromDB = p_Val;
    }

    public boolean hasChanged() {
        return m_HasChanged;
    }

    public boolean needDistinctStats() {
        return m_NeedDistinctStats;
    }

    @Override
    public String toString() {
        // Labels m_Cipher as EncryptionCipher and appends the inherited Stats string. The three
        // flag fields are left out.
        return "TransferId [" + m_TransferId + "] ReportedBy [" + m_ReportedBy + "] LastSessionId [" + m_LastSessionId + "] SessionCount [" + m_SessionCount + "] RetryTimeout [" + m_RetryTimeout + "] ClientClusterId [" + m_ClientClusterId + "] ServerClusterId ["
                + m_ServerClusterId + "] ServerHostname [" + m_ServerHostname + "] User [" + m_User + "] Operation [" + m_Operation + "] EncryptionCipher [" + m_Cipher + "] ClientDocroot [" + m_ClientDocroot + "] ServerDocroot [" + m_ServerDocroot
                + "] SourcePath [" + m_SourcePath + "] DestinationPath [" + m_DestinationPath + "] Cookie [" + m_Cookie + "] Tags [" + m_Tags + "] Token [" + m_Token + "] " + super.toString();
    }

    /**
     * Overwrites instead of adding, so calling it again discards all earlier aggregation. Example:
     * a session with no client cluster id but client node id N stores N as m_ClientClusterId.
     * m_LoadedFromDB is not touched.
     */
    public void aggregateFirstSession(final SessionStats p_SessionStats) {
        m_HasChanged = true;
        m_ReportedBy = p_SessionStats.getReportedBy();
        m_LastSessionId = p_SessionStats.getSessionUUID();
        m_SessionCount = 1;
        m_RetryTimeout = p_SessionStats.getRetryTimeout();
        m_ClientClusterId = (p_SessionStats.getClientClusterId() != null ? p_SessionStats.getClientClusterId() : p_SessionStats.getClientNodeId());
        m_ServerClusterId = (p_SessionStats.getServerClusterId() != null ? p_SessionStats.getServerClusterId() : p_SessionStats.getServerNodeId());
        m_ServerHostname = p_SessionStats.getServerHostname();
        m_User = p_SessionStats.getUser();
        m_Operation = p_SessionStats.getOperation();
        m_Cipher = p_SessionStats.getCipher();
        m_SourcePath = p_SessionStats.getSourcePath();
        m_DestinationPath = p_SessionStats.getDestinationPath();
        m_Cookie = p_SessionStats.getCookie();
        m_Tags = p_SessionStats.getTags();
        m_Token = p_SessionStats.getToken();
        m_ServerDocroot = p_SessionStats.getServerDocroot();
        m_ClientDocroot = p_SessionStats.getClientDocroot();
        m_NeedDistinctStats = false;

        // The inherited fields are copied next; m_SeqnoModified and m_UpdatedAt are not.
        setStatsId(p_SessionStats.getStatsId());
        setSeqnoCreated(p_SessionStats.getSeqnoCreated());
        setStatus(p_SessionStats.getStatus());
        setStartDate(p_SessionStats.getStartDate());
        setEndDate(p_SessionStats.getEndDate());
        setTransport(p_SessionStats.getTransport());
        setFilesComplete(p_SessionStats.getFilesComplete());
        setFilesFailed(p_SessionStats.getFilesFailed());
        setFilesAttempted(p_SessionStats.getFilesAttempted());
        setFilesSkipped(p_SessionStats.getFilesSkipped());
        setBytesWritten(p_SessionStats.getBytesWritten());
        setBytesTransferred(p_SessionStats.getBytesTransferred());
        setBytesLost(p_SessionStats.getBytesLost());
        setElapsed(p_SessionStats.getElapsed());
        setErrorCode(p_SessionStats.getErrorCode());
        setErrorDescription(p_SessionStats.getErrorDescription());
        setExpectedByteCount(p_SessionStats.getExpectedByteCount());
        setExpectedFileCount(p_SessionStats.getExpectedFileCount());
        setExpectedDirCount(p_SessionStats.getExpectedDirCount());
        setNetworkDelay(p_SessionStats.getNetworkDelay());
        setMinimumRate(p_SessionStats.getMinimumRate());
        setTargetRate(p_SessionStats.getTargetRate());
        setRatePolicy(p_SessionStats.getRatePolicy());
    }

    /**
     * Adds a session that follows the current latest one. Counters are summed, the state fields
     * come from the new session, and the start date is kept.
     */
    public void aggregateNewLastSession(final SessionStats p_SessionStats) {
        m_HasChanged = true;
        // The check runs before the increment, so only the step from one session to two sets the
        // flag.
        if (m_SessionCount == 1) { // There are currently more than one session and the new stats is now the last one
            m_NeedDistinctStats = true;
        }
        complementGeneralInfo(p_SessionStats);
        m_LastSessionId = p_SessionStats.getSessionUUID();
        m_SessionCount++;

        setStatus(p_SessionStats.getStatus());
        setEndDate(p_SessionStats.getEndDate());
        setTransport(p_SessionStats.getTransport());
        // Example: 10 files completed so far plus 4 in this session gives 14. Bytes, elapsed time
        // and expected totals add the same way.
        setFilesComplete(getFilesComplete() + p_SessionStats.getFilesComplete());
        setFilesFailed(getFilesFailed() + p_SessionStats.getFilesFailed());
        setFilesAttempted(getFilesAttempted() + p_SessionStats.getFilesAttempted());
        setFilesSkipped(getFilesSkipped() + p_SessionStats.getFilesSkipped());
        setBytesWritten(getBytesWritten() + p_SessionStats.getBytesWritten());
        setBytesTransferred(getBytesTransferred() + p_SessionStats.getBytesTransferred());
        setBytesLost(getBytesLost() + p_SessionStats.getBytesLost());
        setElapsed(getElapsed() + p_SessionStats.getElapsed());
        // Replaced, not merged, so the latest session's error values win even when it reports
        // none.
        setErrorCode(p_SessionStats.getErrorCode());
        setErrorDescription(p_SessionStats.getErrorDescription());
        setExpectedByteCount(getExpectedByteCount() + p_SessionStats.getExpectedByteCount());
        setExpectedFileCount(getExpectedFileCount() + p_SessionStats.getExpectedFileCount());
        setExpectedDirCount(getExpectedDirCount() + p_SessionStats.getExpectedDirCount());
        setNetworkDelay(p_SessionStats.getNetworkDelay());
        setMinimumRate(p_SessionStats.getMinimumRate());
        setTargetRate(p_SessionStats.getTargetRate());
        setRatePolicy(p_SessionStats.getRatePolicy());
    }

    /**
     * Applies a newer report of the already counted latest session. p_DbSessionStats is its
     * earlier stored report and p_SessionStats the new one, so each counter moves by the
     * difference, and m_SessionCount and m_LastSessionId stay the same.
     */
    public void aggregateLastSession(final SessionStats p_DbSessionStats, final SessionStats p_SessionStats) {
        m_HasChanged = true;
        // With one session, the totals are that session's own figures, so the flag is cleared.
        if (m_SessionCount == 1) {
            m_NeedDistinctStats = false;
        }
        complementGeneralInfo(p_SessionStats);

        setStatus(p_SessionStats.getStatus());
        setEndDate(p_SessionStats.getEndDate());
        setTransport(p_SessionStats.getTransport());
        // Example: the total is 14 completed, the stored report said 4 and the new report says 7,
        // giving 14 + 7 - 4 = 17. p_DbSessionStats must hold exactly what was added earlier for
        // this session, or the totals drift.
        setFilesComplete(getFilesComplete() + p_SessionStats.getFilesComplete() - p_DbSessionStats.getFilesComplete());
        setFilesFailed(getFilesFailed() + p_SessionStats.getFilesFailed() - p_DbSessionStats.getFilesFailed());
        setFilesAttempted(getFilesAttempted() + p_SessionStats.getFilesAttempted() - p_DbSessionStats.getFilesAttempted());
        setFilesSkipped(getFilesSkipped() + p_SessionStats.getFilesSkipped() - p_DbSessionStats.getFilesSkipped());
        setBytesWritten(getBytesWritten() + p_SessionStats.getBytesWritten() - p_DbSessionStats.getBytesWritten());
        setBytesTransferred(getBytesTransferred() + p_SessionStats.getBytesTransferred() - p_DbSessionStats.getBytesTransferred());
        setBytesLost(getBytesLost() + p_SessionStats.getBytesLost() - p_DbSessionStats.getBytesLost());
        setElapsed(getElapsed() + p_SessionStats.getElapsed() - p_DbSessionStats.getElapsed());
        setErrorCode(p_SessionStats.getErrorCode());
        setErrorDescription(p_SessionStats.getErrorDescription());
        setExpectedByteCount(getExpectedByteCount() + p_SessionStats.getExpectedByteCount() - p_DbSessionStats.getExpectedByteCount());
        setExpectedFileCount(getExpectedFileCount() + p_SessionStats.getExpectedFileCount() - p_DbSessionStats.getExpectedFileCount());
        setExpectedDirCount(getExpectedDirCount() + p_SessionStats.getExpectedDirCount() - p_DbSessionStats.getExpectedDirCount());
        setNetworkDelay(p_SessionStats.getNetworkDelay());
        setMinimumRate(p_SessionStats.getMinimumRate());
        setTargetRate(p_SessionStats.getTargetRate());
        setRatePolicy(p_SessionStats.getRatePolicy());
    }

    /**
     * An older session that was not counted before. The summed counters grow, and the start date
     * moves back if this session began earlier. Status, end date, error and rate stay with the
     * latest session.
     */
    public void aggregateOldMissingSession(final SessionStats p_SessionStats) {
        m_HasChanged = true;
        complementGeneralInfo(p_SessionStats);
        // Checked before the increment, as in aggregateNewLastSession, so only the step from one
        // session to two sets the flag.
        if (m_SessionCount == 1) {
            m_NeedDistinctStats = true;
        }
        m_SessionCount++;
        // A null incoming date is ignored, and a null stored date is always replaced. Example:
        // stored start 10:00 and an old session starting 09:30 gives 09:30; one starting 10:15
        // leaves 10:00.
        if (p_SessionStats.getStartDate() != null && (getStartDate() == null || p_SessionStats.getStartDate().before(getStartDate()))) {
            setStartDate(p_SessionStats.getStartDate());
        }
        // The counters add as in aggregateNewLastSession, and m_LastSessionId is not touched.
        setFilesComplete(getFilesComplete() + p_SessionStats.getFilesComplete());
        setFilesFailed(getFilesFailed() + p_SessionStats.getFilesFailed());
        setFilesAttempted(getFilesAttempted() + p_SessionStats.getFilesAttempted());
        setFilesSkipped(getFilesSkipped() + p_SessionStats.getFilesSkipped());
        setBytesWritten(getBytesWritten() + p_SessionStats.getBytesWritten());
        setBytesTransferred(getBytesTransferred() + p_SessionStats.getBytesTransferred());
        setBytesLost(getBytesLost() + p_SessionStats.getBytesLost());
        setElapsed(getElapsed() + p_SessionStats.getElapsed());
        setExpectedByteCount(getExpectedByteCount() + p_SessionStats.getExpectedByteCount());
        setExpectedFileCount(getExpectedFileCount() + p_SessionStats.getExpectedFileCount());
        setExpectedDirCount(getExpectedDirCount() + p_SessionStats.getExpectedDirCount());
    }

    /**
     * Merges the descriptive fields any session may supply without touching the counters or the
     * session count. m_HasChanged is set only where a value actually changes.
     */
    public void complementGeneralInfo(final SessionStats p_SessionStats) {
        if (m_ReportedBy == null) {
            m_ReportedBy = p_SessionStats.getReportedBy();
            m_HasChanged = true;
        } else if (m_ReportedBy == ReportedBy.CLIENT_AND_SERVER || m_ReportedBy == p_SessionStats.getReportedBy()) {
            // Ok, unchanged
        } else {
            // Example: stored CLIENT and incoming SERVER gives CLIENT_AND_SERVER. A null incoming
            // value while one is stored has the same effect.
            m_ReportedBy = ReportedBy.CLIENT_AND_SERVER;
            m_HasChanged = true;
        }
        // First non-null wins: a stored docroot is never replaced by a later session.
        m_ClientDocroot = complement(m_ClientDocroot, p_SessionStats.getClientDocroot());
        m_ServerDocroot = complement(m_ServerDocroot, p_SessionStats.getServerDocroot());
        // A non-null path that differs from the stored one overwrites it, so the most recent such
        // session wins, unlike the docroots.
        if (p_SessionStats.isOutgoing()) {
            if (p_SessionStats.getSourcePath() != null && !p_SessionStats.getSourcePath().equals(m_SourcePath)) {
                m_SourcePath = p_SessionStats.getSourcePath();
                m_HasChanged = true;
            }
        } else {
            if (p_SessionStats.getDestinationPath() != null && !p_SessionStats.getDestinationPath().equals(m_DestinationPath)) {
                m_DestinationPath = p_SessionStats.getDestinationPath();
                m_HasChanged = true;
            }
        }
    }

    /**
     * Returns p_New and flags a change only when p_Current is null and p_New is not. In every
     * other case p_Current comes back unchanged.
     */
    private <T> T complement(final T p_Current, final T p_New) {
        if (p_Current == null) {
            if (p_New != null) {
                m_HasChanged = true;
                return p_New;
            }
        }
        return p_Current;
    }
}
