/*
 * Helpers over system properties, environment variables and command-line arguments. toMap copies
 * Properties into a sorted map, so propsAndEnvToString lists names alphabetically and
 * mergePropsAndEnv can lay system properties over the environment. The other methods filter,
 * rename or look up single entries.
 */
package com.castify.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class SystemHelper
{
    private SystemHelper()
    {
    }

    /**
     * The entries whose name starts with the prefix, the prefix kept or taken off, values trimmed
     * when asked.
     */
    public static Properties extractProps(Properties p_Source, String p_Prefix, boolean p_KeepPrefix, boolean p_TrimValues)
    {
        Properties result = new Properties();
        // stringPropertyNames includes names from the defaults table and leaves out entries whose
        // key or value is not a String.
        for(String name : p_Source.stringPropertyNames())
        {
            if(!name.startsWith(p_Prefix)) continue;
            String value = p_Source.getProperty(name);
            // Example: with prefix "db." and the value " 3306 " under "db.port", dropping the
            // prefix and trimming gives "port" = "3306".
            result.setProperty(p_KeepPrefix ? name : name.substring(p_Prefix.length()), p_TrimValues ? value.trim() : value);
        }
        return result;
    }

    public static void renameProp(Properties p_Props, String p_OldName, String p_NewName)
    {
        // remove returns the old value, so a missing name leaves the object unchanged. An existing
        // entry under the new name is overwritten.
        String value = (String)p_Props.remove(p_OldName);
        if(value != null) p_Props.setProperty(p_NewName, value);
    }

    public static String getPropOrEnv(String p_Name)
    {
        String value = System.getProperty(p_Name);
        // A system property of this name wins over an environment variable of the same name.
        return value != null ? value : System.getenv(p_Name);
    }

    public static String argsToString(String[] p_Args)
    {
        return p_Args == null ? "[]" : Arrays.toString(p_Args);
    }

    public static String propsAndEnvToString()
    {
        StringBuilder sb = new StringBuilder("System properties:\n");
        for(Map.Entry<String, String> e : toMap(System.getProperties()).entrySet())
        {
            sb.append("  ").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        sb.append("Environment:\n");
        for(Map.Entry<String, String> e : new TreeMap<String, String>(System.getenv()).entrySet())
        {
            sb.append("  ").append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    /** Sets each -Dname=value argument as a system property and returns the other arguments. */
    public static String[] filterAndSetSysProps(String[] p_Args)
    {
        List<String> rest = new ArrayList<String>();
        for(String arg : p_Args)
        {
            int eq = arg.indexOf('=');
            // eq > 2 requires a name of at least one character. "-Dport=80" sets port to 80, while
            // "-D=80" and "-Dflag" stay in the returned arguments. Only the first '=' splits, so
            // "-Da=b=c" sets a to "b=c".
            if(arg.startsWith("-D") && eq > 2) System.setProperty(arg.substring(2, eq), arg.substring(eq + 1));
            else rest.add(arg);
        }
        return rest.toArray(new String[rest.size()]);
    }

    /** The environment, with the system properties over it. */
    public static Properties mergePropsAndEnv()
    {
        Properties props = new Properties();
        props.putAll(System.getenv());
        // The system properties are added second, so one replaces an environment variable of the
        // same name.
        props.putAll(toMap(System.getProperties()));
        return props;
    }

    private static Map<String, String> toMap(Properties p_Props)
    {
        Map<String, String> map = new TreeMap<String, String>();
        for(String name : p_Props.stringPropertyNames()) map.put(name, p_Props.getProperty(name));
        return map;
    }
}
