/*
 * Collects the counters and timestamps for one node poll and formats them into a one-line summary.
 * The expected order is startPoll, then optionally startDbProcessing, then endPoll. The durations
 * come from these timestamps. The Datastore adds batch counts through the OpStats methods, while
 * the poller bumps the active, completed and filtered counters one at a time. reset clears the
 * per-poll values between polls, but host, poll count, sequence and the continue flag carry over.
 */
package com.solrafen.statscollector.nodepoller;

import com.solrafen.statscollector.Datastore;

public class PollStats implements Datastore.OpStats
{
    //--------------------------------------------------------------------------
    // Member Variables
    //
    
    private int m_TransfersInserted;
    private int m_TransfersUpdated;

    private int m_SessionsActive;
    private int m_SessionsCompleted;
    private int m_SessionsFiltered;
    private int m_SessionsInserted;
    private int m_SessionsUpdated;
    
    private int m_FileTransfersActive;
    private int m_FileTransfersCompleted;
    private int m_FileTransfersFiltered;
    private int m_FileTransfersInserted;
    private int m_FileTransfersUpdated;

    /**
     * Shown as "y" or "n" in getPollInfo and never changed by reset.
     */
    private boolean m_ContinuePolling;
    
    private String m_Host;
    /**
     * Increments on each startPoll, so it counts every poll since construction.
     */
    private int m_PollCount;
    private long m_PollSequence;
    private long m_StartTs;
    /**
     * Zero means startDbProcessing was not called for this poll, and getDbProcessingDuration then
     * reports 0.
     */
    private long m_StartDbTs;
    private long m_EndTs;

    //--------------------------------------------------------------------------
    // Construction
    //
    
    public PollStats()
    {
    }
    
    public PollStats(String p_Host)
    {
        m_Host = p_Host;
    }

    //--------------------------------------------------------------------------
    // OpStats Implementation
    //
    
    public void incTransfersInserted(int p_TransfersInserted) 
    { 
        // Each batch increment adds to the current total rather than replacing it, so these totals
        // are per poll only if reset runs between polls.
        m_TransfersInserted += p_TransfersInserted; 
    }
    
    public void incTransfersUpdated(int p_TransfersUpdated) 
    { 
        m_TransfersUpdated += p_TransfersUpdated; 
    }

    public void incSessionsInserted(int p_SessionsInserted) 
    { 
        m_SessionsInserted += p_SessionsInserted; 
    }
    
    public void incSessionsUpdated(int p_SessionsUpdated) 
    { 
        m_SessionsUpdated += p_SessionsUpdated; 
    }

    public void incFileTransfersInserted(int p_FileTransfersInserted) 
    { 
        m_FileTransfersInserted += p_FileTransfersInserted; 
    }
    
    public void incFileTransfersUpdated(int p_FileTransfersUpdated) 
    { 
        m_FileTransfersUpdated += p_FileTransfersUpdated; 
    }
    
    /**
     * Sets the start time but does not clear the end time or counters, so reset is needed first to
     * keep stale values out.
     */
    public void startPoll(long p_PollSequence)
    {
        m_PollSequence = p_PollSequence;
        m_PollCount++;
        m_StartTs = System.currentTimeMillis();
    }
    
    public void startDbProcessing()
    {
        m_StartDbTs = System.currentTimeMillis();
    }
    
    public void endPoll()
    {
        m_EndTs = System.currentTimeMillis();
    }
    
    /**
     * Clears only the timestamps and item counters, leaving host, poll count, sequence and the
     * continue flag unchanged.
     */
    public void reset()
    {
        m_StartTs = 0;
        m_StartDbTs = 0;
        m_EndTs = 0;

        m_TransfersInserted = 0;
        m_TransfersUpdated = 0;

        m_SessionsActive = 0;
        m_SessionsCompleted = 0;
        m_SessionsFiltered = 0;
        m_SessionsInserted = 0;
        m_SessionsUpdated = 0;
        
        m_FileTransfersActive = 0;
        m_FileTransfersCompleted = 0;
        m_FileTransfersFiltered = 0;
        m_FileTransfersInserted = 0;
        m_FileTransfersUpdated = 0;
    }
    
    @Override
    public String toString()
    {
        // Joins the five sections with single spaces into one log line.
        return
            getPollInfo() + " " +
            getDurationStats() + " " +
            getTransferStats() + " " +
            getSessionStats() + " " +
            getFileTransferStats();
    }
    
    public String getPollInfo()
    {
        // For example, host "h1", sequence 7, count 3 and continue true give "poll
        // h/#/b/m=h1/7/3/y".
        return "poll h/#/b/m=" + m_Host + "/" + m_PollSequence + "/" + m_PollCount + "/" + (m_ContinuePolling ? "y" : "n");
    }
    
    public String getDurationStats()
    {
        // %3d pads to at least three characters, so 45 becomes " 45ms" while 1234 becomes
        // "1234ms".
        return "duration t/db=" + String.format("%3dms", getDuration()) + "/" + String.format("%3dms", getDbProcessingDuration());
    }
    
    public String getTransferStats()
    {
        return "transfers i/u=" + m_TransfersInserted + "/" + m_TransfersUpdated;
    }
    
    public String getSessionStats()
    {
        return 
            "sessions a/c/f/i/u=" + 
            m_SessionsActive + "/" +
            m_SessionsCompleted  + "/" + 
            m_SessionsFiltered + "/" +
            m_SessionsInserted + "/" +
            m_SessionsUpdated;
    }
    
    public String getFileTransferStats()
    {
        return 
            "files a/c/f/i/u=" + 
            m_FileTransfersActive + "/" +
            m_FileTransfersCompleted + "/" + 
            m_FileTransfersFiltered + "/" +
            m_FileTransfersInserted + "/" +
            m_FileTransfersUpdated;
    }
    
    public long getDuration()
    {
        // Returns 0 when endPoll has not run since the start, for example start 1000 and end 0
        // after a reset.
        if (m_EndTs > m_StartTs)
            return (m_EndTs - m_StartTs);
        return 0;
    }
    
    public long getDbProcessingDuration()
    {
        // For example, start 1000, db start 1200 and end 1500 give 300; without startDbProcessing
        // the result is 0.
        if (m_EndTs > m_StartDbTs && m_StartDbTs != 0)
        {
            return (m_EndTs - m_StartDbTs);
        }
        return 0;
    }
    
    public int getTransfersInserted()
    {
        return m_TransfersInserted;
    }

    public int getTransfersUpdated()
    {
        return m_TransfersUpdated;
    }

    public int getSessionsActive()
    {
        return m_SessionsActive;
    }

    public int getSessionsCompleted()
    {
        return m_SessionsCompleted;
    }

    public int getSessionsFiltered()
    {
        return m_SessionsFiltered;
    }

    public int getSessionsInserted()
    {
        return m_SessionsInserted;
    }

    public int getSessionsUpdated()
    {
        return m_SessionsUpdated;
    }

    public int getFileTransfersActive()
    {
        return m_FileTransfersActive;
    }

    public int getFileTransfersCompleted()
    {
        return m_FileTransfersCompleted;
    }

    public int getFileTransfersFiltered()
    {
        return m_FileTransfersFiltered;
    }

    public int getFileTransfersInserted()
    {
        return m_FileTransfersInserted;
    }

    public int getFileTransfersUpdated()
    {
        return m_FileTransfersUpdated;
    }

    public boolean isContinuePolling()
    {
        return m_ContinuePolling;
    }

    public String getHost()
    {
        return m_Host;
    }

    public int getPollCount()
    {
        return m_PollCount;
    }

    public long getPollSequence()
    {
        return m_PollSequence;
    }

    public long getStartTs()
    {
        return m_StartTs;
    }

    public long getEndTs()
    {
        return m_EndTs;
    }

    /**
     * @param p_Continue the continue to set
     */
    public void setContinuePolling(boolean p_Continue)
    {
        m_ContinuePolling = p_Continue;
    }
    
    /**
     * These per-item counters go up by one per call, unlike the batch OpStats increments above.
     */
    public void incSessionsActive()
    {
        m_SessionsActive++;
    }
    
    public void incSessionsCompleted()
    {
        m_SessionsCompleted++;
    }

    public void incSessionsFiltered()
    {
        m_SessionsFiltered++;
    }

    public void incFileTransfersActive()
    {
        m_FileTransfersActive++;
    }

    public void incFileTransfersCompleted()
    {
        m_FileTransfersCompleted++;
    }

    public void incFileTransfersFiltered()
    {
        m_FileTransfersFiltered++;
    }
}
