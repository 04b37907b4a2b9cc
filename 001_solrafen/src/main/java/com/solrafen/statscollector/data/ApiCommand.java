/*
 * Holds one queued command with its text, result, lifecycle status, removal rule, creation and
 * update stamps and the name of its lock holder, as a plain mutable bean with no checks in any
 * setter. Nothing here ties the fields together: status, lock holder and timestamps stay
 * consistent only if the code that sets them keeps them so. toString prints every field, including
 * the full command and result text.
 */
package com.solrafen.statscollector.data;

public class ApiCommand {
    private long m_Id;

    private String m_Command;
    private String m_Result;
    private RemovalStrategy m_RemovalStrategy;
    private CommandStatus m_Status;

    private long m_CreatedAt;
    private long m_UpdatedAt;

    /**
     * Free text naming the lock holder; nothing here checks it against the status value.
     */
    private String m_LockedBy;

    /**
     * Three choices of when a command may be removed; this class only stores the value and never
     * acts on it.
     */
    public static enum RemovalStrategy {
        ON_SUCCESS,
        ON_COMPLETION,
        NEVER
    }

    public static enum CommandStatus {
        PENDING,
        LOCKED, 
        COMPLETED, 
        FAILED, 
    }

    public long getId() {
        return m_Id;
    }

    public void setId(long p_Id) {
        m_Id = p_Id;
    }

    public String getCommand() {
        return m_Command;
    }

    public void setCommand(String p_Command) {
        m_Command = p_Command;
    }

    public String getResult() {
        return m_Result;
    }

    public void setResult(String p_Result) {
        m_Result = p_Result;
    }

    public RemovalStrategy getRemovalStrategy() {
        return m_RemovalStrategy;
    }

    public void setRemovalStrategy(RemovalStrategy p_RemovalStrategy) {
        m_RemovalStrategy = p_RemovalStrategy;
    }

    public CommandStatus getStatus() {
        return m_Status;
    }

    public void setStatus(CommandStatus p_Status) {
        m_Status = p_Status;
    }

    public long getCreatedAt() {
        return m_CreatedAt;
    }

    public void setCreatedAt(long p_CreatedAt) {
        m_CreatedAt = p_CreatedAt;
    }

    public long getUpdatedAt() {
        return m_UpdatedAt;
    }

    public void setUpdatedAt(long p_UpdatedAt) {
        m_UpdatedAt = p_UpdatedAt;
    }

    public String getLockedBy() {
        return m_LockedBy;

    }

    public void setLockedBy(String p_LockedBy) {
        m_LockedBy = p_LockedBy;
    }

    @Override
    public String toString() {
        return "id [" + m_Id + "] removal strategy [" + m_RemovalStrategy + "] status [" + m_Status + "] created at [" + m_CreatedAt + "] updated at [" + 
            m_UpdatedAt + "] locked by [" + m_LockedBy + "] command [" + m_Command + "] result [" + m_Result + "]";
    }

}
