/*
 * Reads, merges, loads and saves java.util.Properties. The getters fall back to a default instead
 * of throwing. LoadProperties fills a given or new object from a file, and SaveProperties writes
 * one out.
 */
package com.castify.common.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.LoggerFactory;

public final class PropertiesHelper
{
    private PropertiesHelper()
    {
    }

    public static void addProperties(Properties p_Target, Properties p_Source)
    {
        // Source entries replace target entries with the same key. Defaults held in the source's
        // default table are not copied.
        p_Target.putAll(p_Source);
    }

    /** The default when the property is missing or is no number. */
    public static int getIntProp(Properties p_Props, String p_Name, int p_Default)
    {
        String value = p_Props.getProperty(p_Name);
        try
        {
            // The value is trimmed before parsing, so " 42 " gives 42, while "4.2" or "abc" gives
            // the default.
            return value == null ? p_Default : Integer.parseInt(value.trim());
        }
        catch(NumberFormatException ex)
        {
            return p_Default;
        }
    }

    /** The default when the property is missing or is neither "true" nor "false". */
    public static boolean getBooleanProp(Properties p_Props, String p_Name, boolean p_Default)
    {
        String value = p_Props.getProperty(p_Name);
        if(value == null) return p_Default;
        value = value.trim();
        if(value.equalsIgnoreCase("true")) return true;
        if(value.equalsIgnoreCase("false")) return false;
        return p_Default;
    }

    public static Properties LoadProperties(String p_Path) throws IOException
    {
        return LoadProperties(p_Path, new Properties());
    }

    public static Properties LoadProperties(String p_Path, Properties p_Target) throws IOException
    {
        // Try-with-resources closes the stream even when load throws. Entries read before such a
        // failure stay in the caller's target.
        try(InputStream in = new FileInputStream(p_Path))
        {
            p_Target.load(in);
        }
        return p_Target;
    }

    /** A write failure is logged, not thrown. */
    public static void SaveProperties(Properties p_Props, String p_Path)
    {
        try(OutputStream out = new FileOutputStream(p_Path))
        {
            // With a null comment, store still writes its timestamp comment line before the
            // entries.
            p_Props.store(out, null);
        }
        catch(IOException ex)
        {
            LoggerFactory.getLogger(PropertiesHelper.class).warn("Cannot save [" + p_Path + "]: " + ex);
        }
    }
}
