/*
 * Converts duration text to milliseconds and formats milliseconds back as text in two styles. The
 * parsing constructor walks the trimmed text one part at a time with PART, where each part is an
 * amount with an optional unit, and adds the amount times that unit's milliseconds. format and
 * formatAlternate use the same UNITS and UNIT_MILLIS tables. An instance holds only the total and
 * never changes it.
 */
package com.castify.common.datatype;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A duration written as space separated amounts with units, e.g. "1m 5s", "2m 30s", "1d", "500ms".
 * Units: ms, s, m, h, d. A bare number is milliseconds.
 */
public class DurationSpec
{
    /**
     * UNITS and UNIT_MILLIS are parallel arrays: entry i of one names the unit whose length is
     * entry i of the other, and format depends on their largest-first order.
     */
    private static final String[] UNITS = {"d", "h", "m", "s", "ms"};
    private static final long[] UNIT_MILLIS = {86400000L, 3600000L, 60000L, 1000L, 1L};
    /**
     * The alternation tries "ms" before "m" and "s", so "500ms" reads as one part rather than
     * "500m" followed by an "s" that no part can match.
     */
    private static final Pattern PART = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

    private final long m_Millis;

    public DurationSpec(String p_Spec) throws ParseException
    {
        String spec = p_Spec == null ? "" : p_Spec.trim();
        if(spec.isEmpty()) throw new ParseException("Empty duration [" + p_Spec + "]", 0);
        long millis = 0;
        int pos = 0;
        Matcher m = PART.matcher(spec);
        while(pos < spec.length())
        {
            // find(pos) can skip ahead to a later match, so start() must equal pos. For "1m x",
            // "1m" is read, pos moves past the space to 3, and the text at "x" holds no digits, so
            // the exception reports offset 3.
            if(!m.find(pos) || m.start() != pos)
            {
                throw new ParseException("Invalid duration [" + p_Spec + "]", pos);
            }
            long amount = Long.parseLong(m.group(1));
            // Example: "2m 30s" gives 2 * 60000 + 30 * 1000 = 150000.
            millis += amount * (m.group(2) == null ? 1 : UNIT_MILLIS[indexOf(m.group(2))]);
            pos = m.end();
            while(pos < spec.length() && Character.isWhitespace(spec.charAt(pos))) pos++;
        }
        m_Millis = millis;
    }

    public DurationSpec(long p_Millis)
    {
        m_Millis = p_Millis;
    }

    private static int indexOf(String p_Unit)
    {
        for(int i = 0; i < UNITS.length; i++)
        {
            if(UNITS[i].equals(p_Unit)) return i;
        }
        throw new IllegalArgumentException(p_Unit);
    }

    public long getMillis()
    {
        return m_Millis;
    }

    public int getMillisAsInt()
    {
        // A duration longer than Integer.MAX_VALUE milliseconds, about 24.8 days, comes back as
        // Integer.MAX_VALUE.
        return (int)Math.min(m_Millis, Integer.MAX_VALUE);
    }

    /** For example 65000 gives "1m 5s"; zero gives "0ms". */
    public static String format(long p_Millis)
    {
        StringBuilder sb = new StringBuilder();
        long rest = Math.abs(p_Millis);
        for(int i = 0; i < UNITS.length; i++)
        {
            // Integer division takes the whole units and the remainder carries down. For 65000, d
            // and h give 0, m gives 1 with 5000 left, s gives 5, and ms gives 0.
            long amount = rest / UNIT_MILLIS[i];
            rest %= UNIT_MILLIS[i];
            if(amount > 0) sb.append(sb.length() > 0 ? " " : "").append(amount).append(UNITS[i]);
        }
        return (p_Millis < 0 ? "-" : "") + (sb.length() == 0 ? "0ms" : sb.toString());
    }

    /** For example 65000 gives "00:01:05.000", with the days in front when there are any. */
    public static String formatAlternate(long p_Millis)
    {
        long rest = Math.abs(p_Millis);
        long days = rest / UNIT_MILLIS[0];
        String text = String.format("%02d:%02d:%02d.%03d", rest / UNIT_MILLIS[1] % 24, rest / UNIT_MILLIS[2] % 60,
                                    rest / UNIT_MILLIS[3] % 60, rest % 1000);
        return (p_Millis < 0 ? "-" : "") + (days > 0 ? days + "d " : "") + text;
    }

    @Override
    public String toString()
    {
        return format(m_Millis);
    }
}
