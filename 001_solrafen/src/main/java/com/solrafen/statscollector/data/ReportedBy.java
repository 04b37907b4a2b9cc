/*
 * Side that reported a session; getReportedBy matches case-insensitively and returns UNKNOWN for
 * null or unmatched text, e.g. "client_and_server" gives CLIENT_AND_SERVER.
 */
package com.solrafen.statscollector.data;

public enum ReportedBy
{
	CLIENT,
	SERVER,
	CLIENT_AND_SERVER,
	UNKNOWN;

	public static ReportedBy getReportedBy (String p_ReportedBy)
	{
		if (p_ReportedBy == null)
		{
			return UNKNOWN;
		}
		try
		{
			return valueOf (p_ReportedBy.toUpperCase());
		}
		catch (IllegalArgumentException iae)
		{
			return UNKNOWN;
		}
	}

}
