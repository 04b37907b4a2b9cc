/*
 * Checks that filterAndSetSysProps turns each -Dname=value argument into a system property,
 * splitting only at the first equals sign. It returns the other arguments, a bare -D among them,
 * and mergePropsAndEnv then sees the property.
 */
package com.castify.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemHelperTest
{
    @Test
    public void setsDashDArgumentsAsSystemPropertiesAndKeepsTheRest()
    {
        String[] rest = SystemHelper.filterAndSetSysProps(new String[] {"-Dsystemhelper.test=a=b", "start", "-D"});
        assertEquals("a=b", System.getProperty("systemhelper.test"));
        assertArrayEquals(new String[] {"start", "-D"}, rest);
        assertEquals("a=b", SystemHelper.mergePropsAndEnv().getProperty("systemhelper.test"));
    }
}
