/*
 * Side that started a session; getInitiator matches text case-insensitively and throws on unknown
 * names.
 */
package com.solrafen.statscollector.data;

public enum Initiator
{

	LOCAL, REMOTE;

	public static Initiator getInitiator (String p_Initiator)
	{
		return valueOf (p_Initiator.toUpperCase());
	}
}
