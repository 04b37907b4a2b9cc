/*
 * Wraps a single SessionFilter from this package, the concrete bean rather than the nodepoller
 * interface it implements.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class SessionFilterMessage
{
    SessionFilter m_SessionFilter;

    public SessionFilter getSessionFilter()
    {
        return m_SessionFilter;
    }
    public void setSessionFilter(SessionFilter p_SessionFilter)
    {
        this.m_SessionFilter = p_SessionFilter;
    }

}
