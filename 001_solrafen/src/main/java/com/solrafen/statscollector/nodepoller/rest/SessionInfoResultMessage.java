/*
 * Adds one SessionInfoResult to the Error inherited from ResultMessage, so an instance can hold an
 * error, a result, or both.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class SessionInfoResultMessage
        extends ResultMessage
{
    SessionInfoResult m_SessionInfoResult;

    public SessionInfoResult getSessionInfoResult()
    {
        return m_SessionInfoResult;
    }
    public void setSessionInfoResult(SessionInfoResult p_SessionInfoResult)
    {
        this.m_SessionInfoResult = p_SessionInfoResult;
    }

}
