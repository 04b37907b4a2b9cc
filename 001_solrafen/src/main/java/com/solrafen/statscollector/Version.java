/*
 * Builds a one-line vendor, title and version string from the package's manifest attributes once,
 * at class load; any absent attribute appears as "null".
 */
package com.solrafen.statscollector;

public class Version
{
    public final static String VERSION = getBuildInfo();

    private static String getBuildInfo()
    {
        return getProductVendor() + " " + getProductName() + " " + getVersion();
    }

    private static String getVersion()
    {
        return Version.class.getPackage().getImplementationVersion();
    }

    private static String getProductName()
    {
        return Version.class.getPackage().getImplementationTitle();
    }

    private static String getProductVendor()
    {
        return Version.class.getPackage().getImplementationVendor();
    }
}
