/*
 * Formats an epoch time in the local zone to the millisecond, using a new SimpleDateFormat for
 * each call.
 */
package com.castify.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateHelper
{
    private DateHelper()
    {
    }

    public static String toString(long p_Millis)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(p_Millis));
    }
}
