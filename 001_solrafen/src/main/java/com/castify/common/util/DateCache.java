/*
 * Formats a date and reuses the cached text while the time stays inside the local day [m_Start,
 * m_End) computed at the last miss. formatDate is synchronized, so threads sharing DEFAULT see the
 * SimpleDateFormat and the three cache fields change together.
 */
package com.castify.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date as "yyyy-MM-dd" in the local zone; the text of the last date is kept and reused.
 */
public class DateCache
{
    public static final DateCache DEFAULT = new DateCache();

    private final SimpleDateFormat m_Format = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The start lies above the end, so the first call always misses the cache.
     */
    private long m_Start = Long.MAX_VALUE;
    private long m_End = Long.MIN_VALUE;
    private String m_Text;

    public synchronized String formatDate(long p_Millis)
    {
        if(p_Millis < m_Start || p_Millis >= m_End)
        {
            m_Text = m_Format.format(new Date(p_Millis));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(p_Millis);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            m_Start = c.getTimeInMillis();
            c.add(Calendar.DATE, 1);
            m_End = c.getTimeInMillis();
        }
        return m_Text;
    }
}
