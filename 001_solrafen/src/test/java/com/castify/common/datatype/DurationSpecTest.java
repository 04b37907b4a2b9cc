/*
 * Checks that DurationSpec turns unit-suffixed text into milliseconds, formats milliseconds back
 * into the same notation, and rejects malformed specs with a ParseException.
 */
package com.castify.common.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.text.ParseException;

import org.junit.Test;

public class DurationSpecTest
{
    @Test
    public void parsesTheConfigValuesAndFormatsThemBack() throws Exception
    {
        assertEquals(65000, new DurationSpec("1m 5s").getMillis());
        assertEquals(150000, new DurationSpec("2m 30s").getMillis());
        assertEquals(86400000L, new DurationSpec("1d").getMillis());
        assertEquals(250, new DurationSpec("250ms").getMillis());
        // Formatting splits the count into its largest units: 65000 ms is 1 minute 5 seconds, and
        // 90000000 ms is 25 hours, written as 1 day 1 hour.
        assertEquals("1m 5s", new DurationSpec(65000).toString());
        assertEquals("1d 1h", DurationSpec.format(90000000L));
    }

    @Test
    public void refusesWhatIsNoDuration()
    {
        for(String spec : new String[] {"", "5 weeks", "1m x", "m"})
        {
            try
            {
                new DurationSpec(spec);
                fail(spec);
            }
            catch(ParseException ex)
            {
                // expected
            }
        }
    }
}
