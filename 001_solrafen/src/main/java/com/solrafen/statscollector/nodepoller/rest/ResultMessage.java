/*
 * Holds a single Error value behind a plain getter and setter; SessionInfoResultMessage extends
 * it.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class ResultMessage
{
    private Error m_Error;
    public Error getError()
    {
        return m_Error;
    }
    public void setError(Error p_Error)
    {
        this.m_Error = p_Error;
    }
}
