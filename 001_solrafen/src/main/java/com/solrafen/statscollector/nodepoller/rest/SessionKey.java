/*
 * Pairs a session UUID string with a transfer id string; with no equals or hashCode of its own,
 * two keys holding the same values are still unequal.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class SessionKey
{
    String m_SessionUuid;
    String m_TransferId;
    public String getSessionUuid()
    {
        return m_SessionUuid;
    }
    public void setSessionUuid(String p_SessionUuid)
    {
        this.m_SessionUuid = p_SessionUuid;
}
    public String getTransferId()
    {
        return m_TransferId;
    }
    public void setTransferId(String p_TransferId)
    {
        this.m_TransferId = p_TransferId;
    }
}
