/*
 * Transfer operation; getOperation matches case-insensitively and throws on unknown names or null.
 */
package com.solrafen.statscollector.data;

public enum Operation
{
	UPLOAD,
	DOWNLOAD,
	UNKNOWN;

	public static Operation getOperation (String p_Operation)
	{
		return valueOf (p_Operation.toUpperCase());
	}
}
