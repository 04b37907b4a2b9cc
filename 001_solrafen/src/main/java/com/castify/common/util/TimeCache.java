package com.castify.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time of day as "HH:mm:ss.SSS" in the local zone; the text of the last second is kept and reused.
 */
public class TimeCache
{
    public static final TimeCache DEFAULT = new TimeCache();

    private final SimpleDateFormat m_Format = new SimpleDateFormat("HH:mm:ss");
    private long m_Second = Long.MIN_VALUE;
    private String m_Text;

    public synchronized String formatTime(long p_Millis)
    {
        long second = Math.floorDiv(p_Millis, 1000);
        if(second != m_Second)
        {
            m_Text = m_Format.format(new Date(second * 1000));
            m_Second = second;
        }
        return m_Text + String.format(".%03d", Math.floorMod(p_Millis, 1000));
    }
}
