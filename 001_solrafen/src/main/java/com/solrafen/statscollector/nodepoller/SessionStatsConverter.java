/*
 * Changes a session's stats in place, for example setting its user.
 */
package com.solrafen.statscollector.nodepoller;

import com.solrafen.statscollector.data.SessionStats;

public interface SessionStatsConverter
{
    void convert(SessionStats p_Stats);
}
