/*
 * Decides whether a failed write is logged and skipped or rethrown by matching its error code,
 * then its message, against two optional configured patterns, each compiled once into a shared
 * Matcher.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.castify.common.util.ExceptionHelper;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlExceptionHelper
{
    private static final Logger LOG = LoggerFactory.getLogger(SqlExceptionHelper.class);
	
    private Matcher m_ErrorMsgIgnoreMatcher;
    private Matcher m_ErrorCodeIgnoreMatcher;

	public SqlExceptionHelper(StatsCollectorConfig p_Config)
	{
		if (p_Config.getSqlErrorMsgIgnorePattern() != null)
			m_ErrorMsgIgnoreMatcher = Pattern.compile(p_Config.getSqlErrorMsgIgnorePattern()).matcher("");
		if (p_Config.getSqlErrorCodeIgnorePattern() != null)
			m_ErrorCodeIgnoreMatcher = Pattern.compile(p_Config.getSqlErrorCodeIgnorePattern()).matcher("");
	}

	/**
	 * A match logs a warning naming the entity and returns, so the caller carries on; otherwise
	 * the same exception is rethrown.
	 */
	public void ignoreOrThrow(SQLException p_Ex, Object p_Entity) throws SQLException
	{
	    if (ignore(String.valueOf(p_Ex.getErrorCode()), m_ErrorCodeIgnoreMatcher))
	    	LOG.warn("Failed to insert/update [" + p_Entity + "]: " + ExceptionHelper.toString(p_Ex));
	    
	    else if (ignore(p_Ex.getMessage(), m_ErrorMsgIgnoreMatcher))
			LOG.warn("Failed to insert/update [" + p_Entity + "]: " + ExceptionHelper.toString(p_Ex));

    	else
    		throw p_Ex;
	}
	
	private boolean ignore(String p_Value, Matcher p_Matcher)
	{
		if (p_Matcher == null || p_Value == null)
			return false;
		
		// A Matcher keeps state between reset and matches, so shared use is serialized; matches
		// requires the whole value to fit.
		synchronized (p_Matcher)
		{
			return p_Matcher.reset(p_Value).matches();
		}
	}
}
