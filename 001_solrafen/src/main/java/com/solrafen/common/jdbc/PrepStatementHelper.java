/*
 * Wraps a PreparedStatement from a DbTx with fluent setters that bind parameters in call order,
 * not by explicit index. Each setter takes the next 1-based position from an internal counter, and
 * a null binds setNull with a matching SQL type. Executing resets the counter, so the same helper
 * can be bound again and re-run. close() closes the statement.
 */
package com.solrafen.common.jdbc;

import java.io.Closeable;
import java.io.UnsupportedEncodingException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class PrepStatementHelper implements Closeable
{
	/**
	 * Last position bound. index() pre-increments it, so the first setter binds position 1.
	 */
	private int m_Index = 0;

	private PreparedStatement m_Stmt;

	public PrepStatementHelper(DbTx p_Tx, String p_Sql) throws SQLException
	{
		this(p_Tx, p_Sql, false);
	}

	public PrepStatementHelper(DbTx p_Tx, String p_Sql, boolean p_ReturnGeneratedKeys) throws SQLException
	{
		m_Stmt = p_ReturnGeneratedKeys ?
				p_Tx.prepareStatement(p_Sql, Statement.RETURN_GENERATED_KEYS) :
				p_Tx.prepareStatement(p_Sql);
	}

	/**
	 * The non-null branch delegates to the primitive overload, which takes the index itself, so
	 * each call uses exactly one position.
	 */
	public PrepStatementHelper setInt(Integer p_Val) throws SQLException
	{
		if (p_Val == null)
		{
			m_Stmt.setNull(index(), Types.INTEGER);
		}
		else
		{
			setInt(p_Val.intValue());
		}
		return this;
	}

	public PrepStatementHelper setInt(int p_Val) throws SQLException
	{
		m_Stmt.setInt(index(), p_Val);
		return this;
	}

	public PrepStatementHelper setLong(Long p_Val) throws SQLException
	{
		if (p_Val == null)
		{
			m_Stmt.setNull(index(), Types.BIGINT);
		}
		else
		{
			setLong(p_Val.longValue());
		}
		return this;
	}

	public PrepStatementHelper setLong(long p_Val) throws SQLException
	{
		m_Stmt.setLong(index(), p_Val);
		return this;
	}

	public PrepStatementHelper setVarchar(String p_Val) throws SQLException
	{
		if (p_Val == null)
		{
			m_Stmt.setNull(index(), Types.VARCHAR);
		}
		else
		{
			m_Stmt.setString(index(), p_Val);
		}
		return this;
	}

	/**
	 * The text is sent as US-ASCII bytes. String.getBytes turns each non-ASCII character into '?'.
	 */
	public PrepStatementHelper setVarbinary(String p_Val) throws SQLException
	{
		if (p_Val == null)
		{
			m_Stmt.setNull(index(), Types.VARBINARY);
		}
		else
		{
			try
			{
				setVarbinary(p_Val.getBytes("US-ASCII"));
			}
			catch (UnsupportedEncodingException ex)
			{
				throw new SQLException("Cannot convert [" + p_Val + "] to bytes", ex);
			}
		}
		return this;
	}

	public PrepStatementHelper setVarbinary(byte[] p_Val) throws SQLException
	{
		if (p_Val == null)
		{
			m_Stmt.setNull(index(), Types.VARBINARY);
		}
		else
		{
			m_Stmt.setBytes(index(), p_Val);
		}
		return this;
	}

	/**
	 * Binds name() as varchar, the same form JdbcHelper.toEnum reads back.
	 */
	public PrepStatementHelper setEnum(Enum<?> p_Enum) throws SQLException
	{
		return setVarchar(p_Enum == null ? null : p_Enum.name());
	}

	public PrepStatementHelper setTimestamp(Timestamp p_Val) throws SQLException
	{
		if (p_Val == null)
		{
			m_Stmt.setNull(index(), Types.TIMESTAMP);
		}
		else
		{
			m_Stmt.setTimestamp(index(), p_Val);
		}
		return this;
	}

	/**
	 * Resets the counter so the next round of setters starts at position 1. Earlier bound values
	 * stay on the statement until overwritten.
	 */
	public int executeUpdate() throws SQLException
	{
		m_Index = 0;
		return m_Stmt.executeUpdate();
	}

	public ResultSet executeQuery() throws SQLException
	{
		m_Index = 0;
		return m_Stmt.executeQuery();
	}

	/**
	 * Returns keys only if the helper was built with the generated-keys flag.
	 */
	public ResultSet getGeneratedKeys() throws SQLException
	{
		return m_Stmt.getGeneratedKeys();
	}

	@Override
	public void close()
	{
		JdbcHelper.close(m_Stmt);
	}

	/**
	 * For example, setInt(5).setVarchar("x") binds 5 at position 1 and "x" at position 2.
	 */
	private int index()
	{
		return ++m_Index;
	}
}
