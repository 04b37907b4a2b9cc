/*
 * Holds a cookie regex that filters can read and replace.
 */
package com.solrafen.statscollector.nodepoller;

public interface SessionFilter
{
    public void setCookieFilter(String p_CookieFilter);
    public String getCookieFilter();
}
