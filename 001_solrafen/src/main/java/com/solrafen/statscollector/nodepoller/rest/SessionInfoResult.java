/*
 * Extends QueryResult with a list of SessionInfo records; the setter keeps the caller's list
 * itself and the getter returns it.
 */
package com.solrafen.statscollector.nodepoller.rest;

import java.util.ArrayList;

public class SessionInfoResult
        extends QueryResult
{
    ArrayList<SessionInfo> m_SessionInfo;
    public ArrayList<SessionInfo> getSessionInfo()
    {
        return m_SessionInfo;
    }
    public void setSessionInfo(ArrayList<SessionInfo> p_SessionInfo)
    {
        this.m_SessionInfo = p_SessionInfo;
    }
}
