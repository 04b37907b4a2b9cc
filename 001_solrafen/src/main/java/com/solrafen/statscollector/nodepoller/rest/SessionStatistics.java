/*
 * Holds one session's status, error details and counters in plain fields, each with a getter and
 * setter, on top of what SessionKey carries. It does no computing or checking, so each value is
 * exactly what was last set, or zero or null if never set. The fields have package access, so code
 * in this package can read and write them without the accessors.
 */
package com.solrafen.statscollector.nodepoller.rest;

/**
 * Session status and counters, as the node's REST API reports them for a session.
 */
public class SessionStatistics extends SessionKey
{
    /**
     * The status is kept as raw text, not an enum, so any value that is set is accepted.
     */
    String m_Status;
    int m_FilesComplete;
    int m_FilesFailed;
    /**
     * Byte counts are long and file or directory counts are int, so the byte fields can hold
     * totals beyond 2 GiB.
     */
    long m_BytesWritten;
    long m_BytesTransferred;
    long m_BytesLost;
    long m_Elapsed;
    /**
     * The error code and description stay 0 and null until set. Nothing here ties them to the
     * status.
     */
    int m_ErrorCode;
    String m_ErrorDescription;
    /**
     * The expected counts sit beside the actual counters, for example files complete next to the
     * expected file count. Nothing here relates one to the other.
     */
    long m_ExpectedByteCount;
    int m_ExpectedFileCount;
    int m_ExpectedDirCount;
    /**
     * Stored as an int with no unit recorded here.
     */
    int m_NetworkDelay;

    public String getStatus()
    {
        return m_Status;
    }

    public void setStatus(String p_Status)
    {
        m_Status = p_Status;
    }

    public int getFilesComplete()
    {
        return m_FilesComplete;
    }

    public void setFilesComplete(int p_FilesComplete)
    {
        m_FilesComplete = p_FilesComplete;
    }

    public int getFilesFailed()
    {
        return m_FilesFailed;
    }

    public void setFilesFailed(int p_FilesFailed)
    {
        m_FilesFailed = p_FilesFailed;
    }

    public long getBytesWritten()
    {
        return m_BytesWritten;
    }

    public void setBytesWritten(long p_BytesWritten)
    {
        m_BytesWritten = p_BytesWritten;
    }

    public long getBytesTransferred()
    {
        return m_BytesTransferred;
    }

    public void setBytesTransferred(long p_BytesTransferred)
    {
        m_BytesTransferred = p_BytesTransferred;
    }

    public long getBytesLost()
    {
        return m_BytesLost;
    }

    public void setBytesLost(long p_BytesLost)
    {
        m_BytesLost = p_BytesLost;
    }

    public long getElapsed()
    {
        return m_Elapsed;
    }

    public void setElapsed(long p_Elapsed)
    {
        m_Elapsed = p_Elapsed;
    }

    public int getErrorCode()
    {
        return m_ErrorCode;
    }

    public void setErrorCode(int p_ErrorCode)
    {
        m_ErrorCode = p_ErrorCode;
    }

    public String getErrorDescription()
    {
        return m_ErrorDescription;
    }

    public void setErrorDescription(String p_ErrorDescription)
    {
        m_ErrorDescription = p_ErrorDescription;
    }

    public long getExpectedByteCount()
    {
        return m_ExpectedByteCount;
    }

    public void setExpectedByteCount(long p_ExpectedByteCount)
    {
        m_ExpectedByteCount = p_ExpectedByteCount;
    }

    public int getExpectedFileCount()
    {
        return m_ExpectedFileCount;
    }

    public void setExpectedFileCount(int p_ExpectedFileCount)
    {
        m_ExpectedFileCount = p_ExpectedFileCount;
    }

    public int getExpectedDirCount()
    {
        return m_ExpectedDirCount;
    }

    public void setExpectedDirCount(int p_ExpectedDirCount)
    {
        m_ExpectedDirCount = p_ExpectedDirCount;
    }

    public int getNetworkDelay()
    {
        return m_NetworkDelay;
    }

    public void setNetworkDelay(int p_NetworkDelay)
    {
        m_NetworkDelay = p_NetworkDelay;
    }
}
