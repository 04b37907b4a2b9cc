/*
 * Accepts a session only when its cookie has the faspex20 prefix and a type letter that is wanted:
 * uploads and downloads only when started remotely, and package creation and receipt always.
 */
package com.solrafen.statscollector.nodepoller;

import com.solrafen.statscollector.data.Initiator;
import com.solrafen.statscollector.data.SessionStats;

public class FaspexSessionStatsFilter implements SessionStatsFilter
{
    //--------------------------------------------------------------------------
    // SessionStatsFilter Implementation
    //
    
    public void configure(SessionFilter p_Filter)
    {
        // The dot and colon are in brackets so that they match literally.
        SessionStatsFilterHelper.appendToCookieFilter(p_Filter, "solrafen[.]faspex20[:].*");
    }
    
    public boolean accept(SessionStats p_Stats) 
    {
        String cookie = p_Stats.getCookie();
        Initiator initiator = p_Stats.getInitiator();
        
        // solrafen.faspex20:<type><anything> format
        // where the type we're interested in:
        // 'u' = Upload
        // 'c' = Package Creation
        // 'd' = Download
        // 'r' = Package Receipt
        if (cookie == null || cookie.length() < 19 || !cookie.startsWith("solrafen.faspex20:"))
        {
            return false;
        }
        // The prefix "solrafen.faspex20:" is 18 characters long, so index 18 is the type letter,
        // and the length check above makes sure it exists.
        char type = cookie.charAt(18);
        // A 'u' or 'd' cookie from a session that was not started remotely is rejected.
        return ((type == 'u' || type == 'd') && Initiator.REMOTE == initiator) ||
                type == 'c' || type == 'r';
    }
}
