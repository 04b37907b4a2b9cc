/*
 * Static JDBC helpers that close results, statements, connections and pools quietly, skipping
 * nulls and swallowing close errors. They also convert values between Java types and column
 * values, and build parameterised insert and update text. The prepare methods wrap a DbTx
 * statement in a PrepStatementHelper.
 */
package com.solrafen.common.jdbc;

import com.castify.common.util.ExceptionHelper;
import com.zaxxer.hikari.HikariDataSource;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;

import javax.sql.DataSource;

public class JdbcHelper
{
	/**
	 * Closes in reverse order of creation. Each step skips null and swallows its own SQLException,
	 * so a failing result set close still lets the statement and connection close.
	 */
	public static void close(Connection p_Connection, Statement p_Statement, ResultSet p_ResultSet)
	{
		close(p_ResultSet);
		close(p_Statement);
		close(p_Connection);
	}

	public static void close(Connection p_Connection, Statement p_Statement)
	{
		close(p_Statement);
		close(p_Connection);
	}

	public static void close(Statement p_Statement, ResultSet p_ResultSet)
	{
		close(p_ResultSet);
		close(p_Statement);
	}

	/**
	 * Null-safe, and a close failure is ignored, so callers can use this in finally blocks without
	 * nested try.
	 */
	public static void close(ResultSet p_ResultSet)
	{
		if (p_ResultSet != null)
		{
			try
			{
				p_ResultSet.close();
			}
			catch (SQLException ignore)
			{
			}
		}
	}

	public static void close(Statement p_Statement)
	{
		if (p_Statement != null)
		{
			try
			{
				p_Statement.close();
			}
			catch (SQLException ignore)
			{
			}
		}
	}

	public static void close(Connection p_Connection)
	{
		if (p_Connection != null)
		{
			try
			{
				// Work neither committed nor rolled back is discarded, not committed by turning
				// auto-commit back on. Auto-commit is restored before closing, so a connection going
				// back to a pool starts with auto-commit on.
				if (!p_Connection.getAutoCommit())
				{
					p_Connection.rollback();
					p_Connection.setAutoCommit(true);
				}
			}
			catch (SQLException ignore)
			{
			}
			// This is a separate try, so the connection is still closed when the rollback or the
			// auto-commit reset fails.
			try
			{
				p_Connection.close();
			}
			catch (SQLException ignore)
			{
			}
		}
	}

	public static void close(Closeable p_Closeable)
	{
		if (p_Closeable != null)
		{
			try
			{
				p_Closeable.close();
			}
			catch (IOException ignore)
			{
			}
		}
	}

	/**
	 * Null-safe rollback whose failure is ignored, for use while another exception is already
	 * propagating.
	 */
	public static void rollback(Connection p_Connection)
	{
		if (p_Connection != null)
		{
			try
			{
				p_Connection.rollback();
			}
			catch (SQLException ignore)
			{
			}
		}
	}

	/**
	 * getObject tells SQL NULL apart from zero, which getInt alone would return for NULL. A
	 * non-Integer value, such as a Long 7 from a wider column, falls back to getInt and yields 7.
	 */
	public static Integer getInteger(ResultSet p_ResultSet, int p_ColumnIndex) throws SQLException
	{
		Object o = p_ResultSet.getObject(p_ColumnIndex);
		if (o == null) return null;
		if (o instanceof Integer) return (Integer)o;
		return new Integer(p_ResultSet.getInt(p_ColumnIndex));
	}

	/**
	 * Upper-cases first, so "active" maps to constant ACTIVE. A value that matches no constant
	 * makes Enum.valueOf throw IllegalArgumentException.
	 */
	public static <T extends Enum<T>> T toEnum(Class<T> p_EnumClass, String p_Value)
	{
		if (p_Value == null) return null;
		return  Enum.valueOf(p_EnumClass, p_Value.toUpperCase());
	}

	/**
	 * Uses name() rather than toString(), so the stored text reads back through toEnum.
	 */
	public static String fromEnum(Enum<?> p_Enum)
	{
		if (p_Enum == null) return null;
		return p_Enum.name();
	}

	public static Timestamp toTimestamp(Date p_Date)
	{
		if (p_Date == null) return null;
		return new Timestamp(p_Date.getTime());
	}

	/**
	 * Null maps to 0, so a null date and the epoch give the same result.
	 */
	public static long toMillis(Date p_Date)
	{
		if (p_Date == null) return 0;
		return p_Date.getTime();
	}

	public static String createInsertQuery(String p_Tablename, String... p_Columns)
	{
		return createInsertQuery(p_Tablename, null, p_Columns);
	}

	/**
	 * Fixed values replace the placeholders of the first columns by position, and the rest get
	 * "?". For table t, fixed {"now()"} and columns a, b, the result is "insert into t (a, b)
	 * values (now(), ?)". Fixed values go into the text as-is.
	 */
	public static String createInsertQuery(String p_Tablename, String[] p_FixedValues, String... p_Columns)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("insert into ");
		sb.append(p_Tablename);
		sb.append(" (");
		for (int i = 0; i < p_Columns.length; i++)
		{
			if (i > 0) sb.append(", ");
			sb.append(p_Columns[i]);
		}
		sb.append(") values (");
		for (int i = 0; i < p_Columns.length; i++)
		{
			if (i > 0) sb.append(", ");
			if (p_FixedValues != null && i < p_FixedValues.length)
			{
				sb.append(p_FixedValues[i]);
			}
			else
			{
				sb.append("?");
			}
		}
		sb.append(")");

		return sb.toString();
	}

	public static String createUpdateQuery(String p_Tablename, String... p_Columns)
	{
		return createUpdateQuery(p_Tablename, null, p_Columns);
	}

	/**
	 * Builds only the set list and adds no where clause. For table t, no fixed values and columns
	 * a, b, the result is "update t set a=?, b=?".
	 */
	public static String createUpdateQuery(String p_Tablename, String[] p_FixedValues, String... p_Columns)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("update ");
		sb.append(p_Tablename);
		sb.append(" set ");
		for (int i = 0; i < p_Columns.length; i++)
		{
			if (i > 0) sb.append(", ");
			sb.append(p_Columns[i]);
			if (p_FixedValues != null && i < p_FixedValues.length)
			{
				sb.append("=").append(p_FixedValues[i]);
			}
			else
			{
				sb.append("=?");
			}
		}
		return sb.toString();
	}

	public static String toString(Throwable p_Ex)
	{
		return ExceptionHelper.toString(p_Ex);
	}

	/**
	 * Walks the cause chain and matches "Access denied" in any message. A null argument skips the
	 * loop and returns false.
	 */
	public static boolean isConfigError(SQLException p_Ex)
	{
		for (Throwable ex = p_Ex; ex != null; ex = ex.getCause())
		{
			String msg = ex.getMessage();
			if (msg != null && msg.contains("Access denied")) return true;
		}

		return false;
	}

	public static PrepStatementHelper prepare(DbTx p_Tx, String p_Sql) throws SQLException
	{
		return prepare(p_Tx, p_Sql, false);
	}

	/**
	 * When the flag is true, the statement asks for generated keys, which
	 * PrepStatementHelper.getGeneratedKeys returns after executeUpdate.
	 */
	public static PrepStatementHelper prepare(DbTx p_Tx, String p_Sql, boolean p_ReturnGeneratedKeys) throws SQLException
	{
		return new PrepStatementHelper(p_Tx, p_Sql, p_ReturnGeneratedKeys);
	}

	/**
	 * Numbers go in as their string form, so {1, 2, 3} gives "IN (1, 2, 3)". An empty collection
	 * gives "IN ()".
	 */
	public static String in(Collection<? extends Number> p_Values)
	{
		StringBuilder sb = new StringBuilder();
		for (Number val : p_Values)
		{
			if (sb.length() > 0) sb.append(", ");
			sb.append(val);
		}
		return "IN (" + sb + ")";
	}

	/**
	 * Only Hikari pools are closed. Any other DataSource is left as is.
	 */
	public static void close(DataSource p_DataSource)
	{
		if (p_DataSource instanceof HikariDataSource) ((HikariDataSource)p_DataSource).close();
	}
}
