/*
 * Defines session filters with two steps. Each filter first adds its cookie regex to a
 * SessionFilter through configure, and later accept decides for each session. NOOP accepts
 * everything. Composite runs configure on all of its filters in order and accepts a session when
 * any one of them does.
 */
package com.solrafen.statscollector.nodepoller;

import com.solrafen.statscollector.data.SessionStats;
import com.castify.common.util.ArraysHelper;

import java.util.ArrayList;

public interface SessionStatsFilter
{
    /**
     * Leaves the cookie filter unchanged and accepts every session, which makes it the fallback
     * for an empty Composite.
     */
    public static final SessionStatsFilter NOOP = new SessionStatsFilter()
    {
        @Override
        public void configure(SessionFilter p_Filter) 
        {
        }

        @Override
        public boolean accept(SessionStats p_Stats)
        {
            return true;
        }
    };
    
    /**
     * Configure the session filter.
     */
    void configure(SessionFilter p_Filter);
    
    /**
     * Tests whether the provided {@link SessionStats session statistics} should be accepted (or rejected). 
     * 
     * @return true of the session should be accepted
     */
    boolean accept(SessionStats p_Stats);
    
    /**
     * Composite filter that ORs together the logic of all of the contained filters.
     */
    public static class Composite implements SessionStatsFilter
    {
        private final SessionStatsFilter[] m_Filters;
        
        public Composite(SessionStatsFilter... p_Filters)
        {
            ArrayList<SessionStatsFilter> filters = new ArrayList<SessionStatsFilter>();
            // Null entries are dropped so that configure and accept never call through a null.
            for (SessionStatsFilter filter : p_Filters) { if (filter != null) filters.add(filter); }
            // With no non-null filters the composite holds just NOOP, so it accepts every session
            // instead of rejecting all.
            if (filters.isEmpty()) 
                m_Filters = (SessionStatsFilter[]) ArraysHelper.toArray(new SessionStatsFilter[] {NOOP});
            else 
                m_Filters = filters.toArray(new SessionStatsFilter[filters.size()]);
        }
        
        @Override
        public void configure(SessionFilter p_Filter) 
        {
            // Each filter appends its regex in turn, so the first filter's pattern ends up most
            // deeply nested in the parentheses.
            for (SessionStatsFilter filter : m_Filters)
            {
                filter.configure(p_Filter);
            }
        }
        
        @Override
        public boolean accept(SessionStats p_Stats)
        {
            // The loop stops at the first filter that accepts, so later filters are not consulted
            // for that session.
            for (SessionStatsFilter filter : m_Filters)
            {
                if (filter.accept(p_Stats))
                {
                    return true;
                }
            }
            return false;
        }
    }
}
