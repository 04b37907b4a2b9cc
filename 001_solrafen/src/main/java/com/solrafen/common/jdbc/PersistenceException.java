/*
 * Unchecked exception for persistence failures. The constructors taking an SQLException add the
 * vendor error code and SQL state to the message, which keeps them in logs that print only the
 * message.
 */
package com.solrafen.common.jdbc;

import java.sql.SQLException;

public class PersistenceException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public PersistenceException() { super(); }
	public PersistenceException(String p_Message) { super(p_Message); }
	public PersistenceException(String p_Message, Throwable p_Cause) { super(p_Message, p_Cause); }
	public PersistenceException(String p_Message, SQLException p_Cause) { super(message(p_Message, p_Cause), p_Cause); }
	public PersistenceException(Throwable p_Cause) { super(p_Cause); }
	public PersistenceException(SQLException p_Cause) { super(message(p_Cause), p_Cause); }

	/**
	 * A null cause gives "Unknown cause"; otherwise the cause's own text is the base message.
	 */
	protected static String message(SQLException p_Cause)
	{
		if (p_Cause == null) return "Unknown cause";
		return message(p_Cause.toString(), p_Cause);
	}
	
	/**
	 * For example, "Insert failed" with code 42 and state "S1000" becomes "Insert failed. Error
	 * code [42] sql state [S1000]". A null cause leaves the message unchanged.
	 */
	protected static String message(String p_Message, SQLException p_Cause)
	{
		if (p_Cause == null) return p_Message;
		return p_Message + ". Error code [" + p_Cause.getErrorCode() + "] sql state [" + p_Cause.getSQLState() + "]";
	}
}
