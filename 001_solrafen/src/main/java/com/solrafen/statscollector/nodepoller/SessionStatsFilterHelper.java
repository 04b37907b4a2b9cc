/*
 * Adds a regex to a filter's cookie pattern as an alternative, leaving the existing pattern still
 * able to match.
 */
package com.solrafen.statscollector.nodepoller;

public class SessionStatsFilterHelper
{
    public static void appendToCookieFilter(SessionFilter p_Filter, String p_Regex)
    {
        String cookieFilter = p_Filter.getCookieFilter();
        if (cookieFilter == null)
        {
            cookieFilter = p_Regex;
        }
        else
        {
            // For example, an existing "a" plus "b" gives "(a)|(b)", and a third call with "c"
            // gives "((a)|(b))|(c)".
            cookieFilter = "(" + cookieFilter + ")|(" + p_Regex + ")";
        }                    
        p_Filter.setCookieFilter(cookieFilter);
    }
}
