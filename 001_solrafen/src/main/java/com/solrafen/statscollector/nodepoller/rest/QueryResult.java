/*
 * Holds the paging state that session and info query results share: the iteration token to resume
 * from, how many results this reply holds, and how many are still waiting. The poller stores the
 * token on the node and keeps requesting while the remaining count is above zero.
 */
package com.solrafen.statscollector.nodepoller.rest;

/**
 * Base class for session and file transfer query status and statistics.
 */
public class QueryResult {
    String m_IterationToken;
    long m_RemainingResultCount;
    long m_ResultCount;

    public String getIterationToken() {
        return m_IterationToken;
    }

    public void setIterationToken(String p_IterationToken) {
        this.m_IterationToken = p_IterationToken;
    }

    public long getRemainingResultCount() {
        return m_RemainingResultCount;
    }

    public void setRemainingResultCount(long p_RemainingResultCount) {
        this.m_RemainingResultCount = p_RemainingResultCount;
    }

    public long getResultCount() {
        return m_ResultCount;
    }

    public void setResultCount(long p_ResultCount) {
        this.m_ResultCount = p_ResultCount;
    }
}
