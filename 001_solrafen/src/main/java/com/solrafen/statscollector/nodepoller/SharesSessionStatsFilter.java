/*
 * Accepts only sessions whose cookie starts with the shares prefix, and adds a matching regex to
 * the cookie filter.
 */
package com.solrafen.statscollector.nodepoller;

import com.solrafen.statscollector.data.SessionStats;

public class SharesSessionStatsFilter implements SessionStatsFilter
{
    //--------------------------------------------------------------------------
    // SessionStatsFilter Implementation
    //
    
    public void configure(SessionFilter p_Filter)
    {
        // The regex, like the prefix check in accept, also matches cookies such as
        // "solrafen.sharesX" with no colon after the prefix.
        SessionStatsFilterHelper.appendToCookieFilter(p_Filter, "solrafen[.]shares.*");
    }
    
    public boolean accept(SessionStats p_Stats) 
    {
        String cookie = p_Stats.getCookie();
        // A session with no cookie is rejected.
        if (cookie == null || !cookie.startsWith("solrafen.shares"))
        {
            return false;
        }
        return true;
    }
}
