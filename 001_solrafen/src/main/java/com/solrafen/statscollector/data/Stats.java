/*
 * Holds one transfer's statistics in a mutable record: identity and sequence numbers, lifecycle
 * dates and status, file and byte counters, expected totals and rate settings. It has only plain
 * getters and setters, with no validation, and any field may stay at its default or null.
 * TransferStats extends it and fills these fields from session reports through its aggregate
 * methods. toString renders most fields as "Name [value]" pairs for logs.
 */
package com.solrafen.statscollector.data;

import java.util.Date;

public class Stats {
    /**
     * Copied from the opening session by TransferStats.aggregateFirstSession; no later aggregation
     * step changes it.
     */
    private long m_StatsId;
    /**
     * Like m_StatsId, this is set from the first session only.
     */
    private long m_SeqnoCreated;
    /**
     * No TransferStats aggregation method writes this; only its setter changes it.
     */
    private long m_SeqnoModified;
    /**
     * Replaced by the incoming session's status when a new latest session is added or the latest
     * one is re-reported. An older missing session leaves it as is.
     */
    private SessionStatus m_Status;
    /**
     * Taken from the first session. Only aggregateOldMissingSession moves it afterwards, and only
     * to an earlier, non-null date.
     */
    private Date m_StartDate;
    /**
     * Overwritten by the latest session, like the status.
     */
    private Date m_EndDate;
    /**
     * Not copied or changed by any aggregation method.
     */
    private Date m_UpdatedAt;
    /**
     * Replaced by the latest session's transport, not merged.
     */
    private Transport m_Transport;
    /**
     * The counters from here through m_Elapsed are summed over sessions. When the latest session
     * is re-reported, the new report's value is added and the previously stored one is subtracted.
     */
    private int m_FilesComplete;
    private int m_FilesFailed;
    private int m_FilesAttempted;
    private int m_FilesSkipped;
    /**
     * Byte totals are long and file counts are int; the sums are plain additions with no overflow
     * check.
     */
    private long m_BytesWritten;
    private long m_BytesTransferred;
    private long m_BytesLost;
    private long m_Elapsed;
    /**
     * The error code and description come from the latest session only, so an earlier session's
     * error is replaced by whatever the latest one reports. An older missing session does not
     * change them.
     */
    private int m_ErrorCode;
    private String m_ErrorDescription;
    /**
     * The expected byte, file and directory totals are summed across sessions like the counters.
     */
    private long m_ExpectedByteCount;
    private int m_ExpectedFileCount;
    private int m_ExpectedDirCount;
    /**
     * The network delay, minimum rate, target rate and rate policy are overwritten with the latest
     * session's values, never summed.
     */
    private int m_NetworkDelay;
    private long m_MinimumRate;
    private long m_TargetRate;
    private RatePolicy m_RatePolicy;

    public long getStatsId() {
        return m_StatsId;
    }

    public void setStatsId(long p_StatsId) {
        m_StatsId = p_StatsId;
    }

    public long getSeqnoCreated() {
        return m_SeqnoCreated;
    }

    public void setSeqnoCreated(long p_SeqnoCreated) {
        m_SeqnoCreated = p_SeqnoCreated;
    }

    public long getSeqnoModified() {
        return m_SeqnoModified;
    }

    public void setSeqnoModified(long p_SeqnoModified) {
        m_SeqnoModified = p_SeqnoModified;
    }

    public SessionStatus getStatus() {
        return m_Status;
    }

    public void setStatus(SessionStatus p_Status) {
        m_Status = p_Status;
    }

    public Date getStartDate() {
        return m_StartDate;
    }

    public void setStartDate(Date p_StartDate) {
        m_StartDate = p_StartDate;
    }

    public Date getEndDate() {
        return m_EndDate;
    }

    public void setEndDate(Date p_EndDate) {
        m_EndDate = p_EndDate;
    }

    public Date getUpdatedAt() {
        return m_UpdatedAt;
    }

    public void setUpdatedAt(Date p_UpdatedAt) {
        m_UpdatedAt = p_UpdatedAt;
    }

    public Transport getTransport() {
        return m_Transport;
    }

    public void setTransport(Transport p_Transport) {
        m_Transport = p_Transport;
    }

    public int getFilesComplete() {
        return m_FilesComplete;
    }

    public void setFilesComplete(int p_FilesComplete) {
        m_FilesComplete = p_FilesComplete;
    }

    public int getFilesFailed() {
        return m_FilesFailed;
    }

    public void setFilesFailed(int p_FilesFailed) {
        m_FilesFailed = p_FilesFailed;
    }

    public int getFilesAttempted() {
        return m_FilesAttempted;
    }

    public void setFilesAttempted(int p_FilesAttempted) {
        m_FilesAttempted = p_FilesAttempted;
    }

    public int getFilesSkipped() {
        return m_FilesSkipped;
    }

    public void setFilesSkipped(int p_FilesSkipped) {
        m_FilesSkipped = p_FilesSkipped;
    }

    public long getBytesWritten() {
        return m_BytesWritten;
    }

    public void setBytesWritten(long p_BytesWritten) {
        m_BytesWritten = p_BytesWritten;
    }

    public long getBytesTransferred() {
        return m_BytesTransferred;
    }

    public void setBytesTransferred(long p_BytesTransferred) {
        m_BytesTransferred = p_BytesTransferred;
    }

    public long getBytesLost() {
        return m_BytesLost;
    }

    public void setBytesLost(long p_BytesLost) {
        m_BytesLost = p_BytesLost;
    }

    public long getElapsed() {
        return m_Elapsed;
    }

    public void setElapsed(long p_Elapsed) {
        m_Elapsed = p_Elapsed;
    }

    public int getErrorCode() {
        return m_ErrorCode;
    }

    public void setErrorCode(int p_ErrorCode) {
        m_ErrorCode = p_ErrorCode;
    }

    public String getErrorDescription() {
        return m_ErrorDescription;
    }

    public void setErrorDescription(String p_ErrorDescription) {
        m_ErrorDescription = p_ErrorDescription;
    }

    public long getExpectedByteCount() {
        return m_ExpectedByteCount;
    }

    public void setExpectedByteCount(long p_ExpectedByteCount) {
        m_ExpectedByteCount = p_ExpectedByteCount;
    }

    public int getExpectedFileCount() {
        return m_ExpectedFileCount;
    }

    public void setExpectedFileCount(int p_ExpectedFileCount) {
        m_ExpectedFileCount = p_ExpectedFileCount;
    }

    public int getExpectedDirCount() {
        return m_ExpectedDirCount;
    }

    public void setExpectedDirCount(int p_ExpectedDirCount) {
        m_ExpectedDirCount = p_ExpectedDirCount;
    }

    public int getNetworkDelay() {
        return m_NetworkDelay;
    }

    public void setNetworkDelay(int p_NetworkDelay) {
        m_NetworkDelay = p_NetworkDelay;
    }

    public long getMinimumRate() {
        return m_MinimumRate;
    }

    public void setMinimumRate(long p_MinimumRate) {
        m_MinimumRate = p_MinimumRate;
    }

    public long getTargetRate() {
        return m_TargetRate;
    }

    public void setTargetRate(long p_TargetRate) {
        m_TargetRate = p_TargetRate;
    }

    public RatePolicy getRatePolicy() {
        return m_RatePolicy;
    }

    public void setRatePolicy(RatePolicy p_RatePolicy) {
        m_RatePolicy = p_RatePolicy;
    }

    @Override
    public String toString() {
        // Null references print as "null", and dates and enums use their own toString.
        return "StatsId [" + m_StatsId + "] SeqnoCreated [" + m_SeqnoCreated + "] SeqnoModified [" + m_SeqnoModified + "] Status [" + m_Status + "] StartDate [" + m_StartDate + "] EndDate [" + m_EndDate + "] UpdatedAt [" + m_UpdatedAt + "] Transport [" + m_Transport + "] FilesComplete ["
                + m_FilesComplete + "] FilesFailed [" + m_FilesFailed + "] FilesAttempted [" + m_FilesAttempted + "] BytesWritten [" + m_BytesWritten + "] BytesTransferred [" + m_BytesTransferred + "] BytesLost [" + m_BytesLost + "] Elapsed ["
                + m_Elapsed + "] ErrorCode [" + m_ErrorCode + "] ErrorDescription [" + m_ErrorDescription + "] ExpectedByteCount [" + m_ExpectedByteCount + "] ExpectedFileCount [" + m_ExpectedFileCount + "] ExpectedDirCount ["
                + m_ExpectedDirCount + "] NetworkDelay [" + m_NetworkDelay + "] MinimumRate [" + m_MinimumRate + "] TargetRate [" + m_TargetRate + "] RatePolicy [" + m_RatePolicy + "]";
    }
}
