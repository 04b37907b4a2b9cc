/*
 * Rate policy values; getRatePolicy matches text case-insensitively and returns UNKNOWN for null
 * or unmatched input instead of throwing.
 */
package com.solrafen.statscollector.data;

public enum RatePolicy
{
	FIXED, HIGH, FAIR, LOW, UNKNOWN;

	public static RatePolicy getRatePolicy (String p_RatePolicy)
	{
		if (p_RatePolicy == null)
		{
			return UNKNOWN;
		}
		try
		{
			return valueOf (p_RatePolicy.toUpperCase());
		}
		catch (IllegalArgumentException iae)
		{
			return UNKNOWN;
		}
	}
}
