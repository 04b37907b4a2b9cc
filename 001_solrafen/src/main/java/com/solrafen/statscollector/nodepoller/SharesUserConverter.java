package com.solrafen.statscollector.nodepoller;

import com.solrafen.statscollector.data.SessionStats;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts the user from a shares-related {@link SessionStats session}.
 */
public class SharesUserConverter implements SessionStatsConverter
{
    private static final Logger LOG = LoggerFactory.getLogger(SharesUserConverter.class);
    
    private static final String COOKIE_PREFIX = "solrafen.shares";
    private static final int USER_START_INDEX = COOKIE_PREFIX.length() + 1;
    
    
    public void convert(SessionStats p_Stats) 
    {
        String cookie = p_Stats.getCookie();
        if (cookie == null || !cookie.startsWith(COOKIE_PREFIX) || cookie.length() <= USER_START_INDEX)
        {
            return;
        }
        
        // The 'solrafen.shares' prefix is followed by a ':' character, which may also appear URL-encoded as '%3A'.
        if (cookie.charAt(COOKIE_PREFIX.length()) != ':')
        {
            cookie = cookie.replace("%3A", ":");
            if (cookie.charAt(COOKIE_PREFIX.length()) != ':')
            {
                return;
            }
        }
        
        try
        {
            // The first colon index represents the end of the user info in the cookie.
            int idx = cookie.indexOf(':', USER_START_INDEX);
            if (idx <= 0)
            {
                idx = cookie.length();
            }
            
            String userBase64 = cookie.substring(USER_START_INDEX, idx);
            if (userBase64.length() == 0)
            {
                return;
            }
            
            byte[] user = Base64.decodeBase64(userBase64.getBytes("ASCII"));
            p_Stats.setUser(new String(user, "UTF-8"));
        }
        catch (Exception ex)
        {
            LOG.warn("Failed to extract shares user name from cookie [" + cookie + "]: " + ex);
        }
    }
}
