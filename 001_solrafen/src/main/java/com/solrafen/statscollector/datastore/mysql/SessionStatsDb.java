/*
 * Writes session statistics rows to fasp_sessions and reads them back joined with fasp_stats. Each
 * instance owns four statements, prepared when first needed: one insert and three updates keyed by
 * stats_id. Each binds its strings through truncate and retries once with a converted string if
 * the first attempt fails with error code 1366. Truncation widths are static and shared across
 * instances, and are filled from column metadata by initializeStringLength. The two static load
 * methods build a select whose column order matches what read consumes, and the keyed one copies
 * each stored row's id and data onto every caller entry that shares its session id.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.data.SessionStats;
import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Each write first calls the matching base class method (insert, update or updateModInfo), and
 * loads append the base columns via getLoadCols and read them with AbstractStatsDb.read.
 */
public class SessionStatsDb extends AbstractStatsDb
{
    /**
     * Prepared on the first insert by ensureInsertStatement and reused by later inserts on this
     * instance; its 21 placeholders follow the column array there.
     */
    private PreparedStatement m_InsertStmt;

    /**
     * Each update statement is likewise prepared once on first use, and each ends with a stats_id
     * placeholder that is bound last.
     */
    private PreparedStatement m_UpdateAllStmt;
    private PreparedStatement m_UpdateServerInfoStmt;
    private PreparedStatement m_UpdateClientInfoStmt;

    /**
     * Ordinals index s_ColumnLen and must follow the column order of the select in
     * initializeStringLength, which fills widths by position.
     */
    private enum StringColumns
    {
        SESSION_ID,
        TRANSFER_ID,
        SERVER_NODE_ID,
        SERVER_IP,
        CLIENT_NODE_ID,
        CLIENT_IP
    }

    /**
     * All zero until initializeStringLength runs, and until then truncate cuts every non-null
     * string to "".
     */
    private static int[] s_ColumnLen = new int[StringColumns.values().length];
    
    /**
     * Cuts a value to the width of its column, so writes and keyed lookups use the form the
     * database holds; null passes through unchanged. Example: with a width of 36, a 40-character
     * id keeps its first 36 characters, while a 36-character one is returned as is.
     */
    static String truncate(StringColumns p_Col, String p_Val)
    {
    	if (p_Val != null && p_Val.length() > s_ColumnLen[p_Col.ordinal()])
    	{
    		return p_Val.substring(0, s_ColumnLen[p_Col.ordinal()]);
    	}
    	
    	return p_Val;
    }

    public SessionStatsDb(DbTx p_DbTx, SqlExceptionHelper p_SqlExceptionHelper)
    {
        super(p_DbTx, p_SqlExceptionHelper);
    }

    /**
     * Binds all 21 insert columns in the order of the array in ensureInsertStatement and runs the
     * insert; a null entry is a no-op. The inserted counter in p_OpStats rises only after
     * executeUpdate succeeds.
     */
    public void insert(SessionStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException
    {
    	if (p_Stats == null)
    		return;
    	
    	super.insert(p_Stats);

        ensureInsertStatement();

        // Identity on the first pass; if the loop repeats, every string is rebound through the new
        // converter.
        Function<String, String> converter = Functions.identity();

        // 1 retry in case of invalid character for the charset
        for (int i = 0; i < 2; ++i)
        {
            try
            {
                // Reset on each pass so a retry rebinds every placeholder from the first.
                int idx = 1;
                
                m_InsertStmt.setString(idx++, truncate(StringColumns.SESSION_ID, converter.apply(p_Stats.getSessionUUID())));
                m_InsertStmt.setLong(idx++, p_Stats.getStatsId());
                m_InsertStmt.setString(idx++, truncate(StringColumns.TRANSFER_ID, converter.apply(p_Stats.getTransferId())));
                
                m_InsertStmt.setString(idx++, truncate(StringColumns.SERVER_NODE_ID, converter.apply(p_Stats.getServerNodeId())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SERVER_IP, converter.apply(p_Stats.getServerAddress())));
                m_InsertStmt.setInt(idx++, p_Stats.getServerSSHPort());
                m_InsertStmt.setInt(idx++, p_Stats.getServerFASPPort());

                m_InsertStmt.setString(idx++, truncate(StringColumns.CLIENT_NODE_ID, converter.apply(p_Stats.getClientNodeId())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.CLIENT_IP, converter.apply(p_Stats.getClientAddress())));
                m_InsertStmt.setInt(idx++, p_Stats.getClientFASPPort());
                
                m_InsertStmt.setInt(idx++, p_Stats.getArgsAttempted());
                m_InsertStmt.setInt(idx++, p_Stats.getArgsCompleted());
                m_InsertStmt.setInt(idx++, p_Stats.getPathsAttempted());
                m_InsertStmt.setInt(idx++, p_Stats.getPathsFailed());
                m_InsertStmt.setInt(idx++, p_Stats.getPathsIrreg());
                m_InsertStmt.setInt(idx++, p_Stats.getPathsExcluded());
                m_InsertStmt.setInt(idx++, p_Stats.getDirscansCompleted());
                m_InsertStmt.setInt(idx++, p_Stats.getFilescansCompleted());
                m_InsertStmt.setInt(idx++, p_Stats.getMkdirsAttempted());
                m_InsertStmt.setInt(idx++, p_Stats.getMkdirsFailed());
                m_InsertStmt.setInt(idx++, p_Stats.getMkdirsPassed());

                m_InsertStmt.executeUpdate();
                
                if (p_OpStats != null)
                	p_OpStats.incSessionsInserted(1);

                break;
            }
            catch (SQLException ex)
            {
                // Only a first failure with code 1366 swaps the converter and loops again. Any
                // other error, or a second failure, goes to ignoreOrThrow, which either logs and
                // returns or rethrows, and the row is not counted.
                if (i == 0 && ex.getErrorCode() == 1366)
                    converter = UnicodeBMPConverter.DEFAULT;
                else
                {
                	m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                	break;
                }
            }
        }
    }

    /**
     * Rewrites the address, port and counter columns of the row whose stats_id matches the entry.
     * The 16 values are bound in ensureUpdateAllStatement's order, with the id as the 17th;
     * session_id, transfer_id and the node ids are not written.
     */
    public void update(SessionStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException
    {
    	if (p_Stats == null)
    		return;
    	
    	super.update(p_Stats);

		ensureUpdateAllStatement();

        Function<String, String> converter = Functions.identity();

        // 1 retry in case of invalid character for the charset
        for (int i = 0; i < 2; ++i)
        {
            try
            {
                int idx = 1;

                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.SERVER_IP, converter.apply(p_Stats.getServerAddress())));
                m_UpdateAllStmt.setInt(idx++, p_Stats.getServerSSHPort());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getServerFASPPort());

                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.CLIENT_IP, converter.apply(p_Stats.getClientAddress())));
                m_UpdateAllStmt.setInt(idx++, p_Stats.getClientFASPPort());

                m_UpdateAllStmt.setInt(idx++, p_Stats.getArgsAttempted());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getArgsCompleted());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getPathsAttempted());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getPathsFailed());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getPathsIrreg());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getPathsExcluded());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getDirscansCompleted());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getFilescansCompleted());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getMkdirsAttempted());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getMkdirsFailed());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getMkdirsPassed());
                
                // Bound last, for the where clause appended after the generated set list.
                m_UpdateAllStmt.setLong(idx++, p_Stats.getStatsId());

                m_UpdateAllStmt.executeUpdate();
                
                if (p_OpStats != null)
                	p_OpStats.incSessionsUpdated(1);
                
                break;
            }
            catch (SQLException ex)
            {
                // Same retry rule as insert: one converter swap on code 1366, otherwise
                // ignoreOrThrow decides.
                if (i == 0 && ex.getErrorCode() == 1366)
                    converter = UnicodeBMPConverter.DEFAULT;
                else
                {
                	m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                	break;
                }
            }
        }
    }

    /**
     * Calls updateModInfo in the base class, then updates the two columns of
     * ensureUpdateServerInfoStatement, in that array's order, for the row located by stats_id.
     */
    public void updateServerInfo(SessionStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException
    {
    	if (p_Stats == null)
    		return;
    	
    	super.updateModInfo(p_Stats);

		ensureUpdateServerInfoStatement();

        Function<String, String> converter = Functions.identity();

        // 1 retry in case of invalid character for the charset
        for (int i = 0; i < 2; ++i)
        {
            try
            {
                int idx = 1;

                m_UpdateServerInfoStmt.setString(idx++, truncate(StringColumns.SERVER_IP, converter.apply(p_Stats.getServerAddress())));
                m_UpdateServerInfoStmt.setInt(idx++, p_Stats.getClientFASPPort());

                m_UpdateServerInfoStmt.setLong(idx++, p_Stats.getStatsId());

                m_UpdateServerInfoStmt.executeUpdate();
                
                if (p_OpStats != null)
                	p_OpStats.incSessionsUpdated(1);
                
                break;
            }
            catch (SQLException ex)
            {
                if (i == 0 && ex.getErrorCode() == 1366)
                    converter = UnicodeBMPConverter.DEFAULT;
                else
                {
                	m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                	break;
                }
            }
        }
    }

    /**
     * Same pattern as updateServerInfo, with the three columns of ensureUpdateClientInfoStatement
     * bound in that array's order and followed by stats_id.
     */
    public void updateClientInfo(SessionStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException
    {
    	if (p_Stats == null)
    		return;
    	
    	super.updateModInfo(p_Stats);

		ensureUpdateClientInfoStatement();

        Function<String, String> converter = Functions.identity();

        // 1 retry in case of invalid character for the charset
        for (int i = 0; i < 2; ++i)
        {
            try
            {
                int idx = 1;

                m_UpdateClientInfoStmt.setString(idx++, truncate(StringColumns.CLIENT_IP, converter.apply(p_Stats.getClientAddress())));
                m_UpdateClientInfoStmt.setInt(idx++, p_Stats.getServerSSHPort());
                m_UpdateClientInfoStmt.setInt(idx++, p_Stats.getServerFASPPort());

                m_UpdateClientInfoStmt.setLong(idx++, p_Stats.getStatsId());

                m_UpdateClientInfoStmt.executeUpdate();
                
                if (p_OpStats != null)
                	p_OpStats.incSessionsUpdated(1);
                
                break;
            }
            catch (SQLException ex)
            {
                if (i == 0 && ex.getErrorCode() == 1366)
                    converter = UnicodeBMPConverter.DEFAULT;
                else
                {
                	m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                	break;
                }
            }
        }
    }

    /**
     * Reads every joined row, with no filter beyond the join, into new entries and returns an
     * empty list if there are none. The result set is closed even if a read fails, but the
     * statement is left to the caller.
     */
    public static List<SessionStats> load(Statement p_Stmt) throws SQLException
    {
    	List<SessionStats> sessionStats = new ArrayList<SessionStats>();

        ResultSet rs = null;

        try
        {
            rs = p_Stmt.executeQuery(getLoadQuery(null));

            while (rs.next())
            	sessionStats.add(read(rs));
        }
        finally
        {
            JdbcHelper.close(rs);
        }

        return sessionStats;
    }

	/**
	 * Looks up stored rows for the given entries by session id in one query. Each row is attached
	 * to its matching entries by setting both the loaded data and the stats_id, so later updates
	 * can address that row. Entries with no stored row are left unchanged, and a null or empty
	 * list runs no query.
	 */
	public static void load(List<SessionStats> p_SessionStats, Statement p_Stmt) throws SQLException
	{
		if (p_SessionStats == null || p_SessionStats.isEmpty()) {
			return;
		}

		// Several entries can share a session id, so each id maps to a list and one database row
		// updates all of them. Keyed by the id as it is stored: truncated, and compared without
		// case as the database compares it.
		Map<String, List<SessionStats>> idToSession = new TreeMap<String, List<SessionStats>>(String.CASE_INSENSITIVE_ORDER);
		// Puts a comma before every literal except the first.
		boolean first = true;
		
		StringBuilder where = new StringBuilder();
		where.append("where fs.session_id in (");
		for (SessionStats sessionStats : p_SessionStats) {
			// Truncated as on insert, so an id longer than the column still matches its stored
			// prefix.
			String sessionId = truncate(StringColumns.SESSION_ID, sessionStats.getSessionUUID());
			// Example: ids ABC, abc and XYZ give two keys, holding lists of two entries and one
			// entry, while the IN list still gets three literals.
			if (idToSession.get(sessionId) != null) {
				idToSession.get(sessionId).add(sessionStats);
			} else {
				List<SessionStats> similarSessionStats = new ArrayList<SessionStats>();
				similarSessionStats.add(sessionStats);
				idToSession.put(sessionId, similarSessionStats);
			}
			
			if (!first)
				where.append(",");
			else 
                first = false;

			// escape the id so it cannot break out of the quoted literal
			where.append("'");
			where.append(sessionId == null ? null : sessionId.replace("\\", "\\\\").replace("'", "''"));
			where.append("'");
		}
        
		where.append(")");
        
        ResultSet rs = null;

        try
        {
            rs = p_Stmt.executeQuery(getLoadQuery(where.toString()));

            while (rs.next()) {
            	SessionStats dbStats = read(rs);
                // The id comes back in stored form, and the case-insensitive map finds it even if
                // its case differs from the caller's entry.
                List<SessionStats> stats = idToSession.get(dbStats.getSessionUUID());
                for (SessionStats sessionStats : stats) {
                  sessionStats.setDbSessionStats(dbStats);
                  sessionStats.setStatsId(dbStats.getStatsId());
                } 
            }
        }
        finally
        {
            JdbcHelper.close(rs);
        }
	}
    
    /**
     * This array fixes the placeholder order that insert binds, so adding or moving a column needs
     * the same change there.
     */
    private void ensureInsertStatement() throws SQLException
    {
        if (m_InsertStmt == null)
        {
            String[] cols = new String[] { "session_id", "stats_id",
            		                       "transfer_id",
            		                       "server_node_id", "server_ip", "server_ssh_port", "server_fasp_port", 
            		                       "client_node_id", "client_ip", "client_fasp_port",
            		                       "args_attempted", "args_completed",
                                           "paths_attempted", "paths_failed", "paths_irreg", "paths_excluded",
                                           "dirscans_completed", "filescans_completed", 
                                           "mkdirs_attempted", "mkdirs_failed", "mkdirs_passed" };

            m_InsertStmt = m_DbTx.prepareStatement(JdbcHelper.createInsertQuery("fasp_sessions", cols));
        }
    }

    /**
     * The appended where clause adds one final placeholder, for stats_id, after the set list built
     * from this array.
     */
    private void ensureUpdateAllStatement() throws SQLException
    {
        if (m_UpdateAllStmt == null)
        {
            String[] cols = new String[] { "server_ip", "server_ssh_port", "server_fasp_port", 
            		 					   "client_ip", "client_fasp_port",
            		                       "args_attempted", "args_completed",
                                           "paths_attempted", "paths_failed", "paths_irreg", "paths_excluded",
                                           "dirscans_completed", "filescans_completed", 
                                           "mkdirs_attempted", "mkdirs_failed", "mkdirs_passed" };

        	m_UpdateAllStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_sessions", cols) +
        											  " where stats_id = ?");
        }
    }

    private void ensureUpdateServerInfoStatement() throws SQLException
    {
        if (m_UpdateServerInfoStmt == null)
        {
            String[] cols = new String[] { "server_ip", "client_fasp_port" };

        	m_UpdateServerInfoStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_sessions", cols) +
									   								 " where stats_id = ?");
        }
    }

    private void ensureUpdateClientInfoStatement() throws SQLException
    {
        if (m_UpdateClientInfoStmt == null)
        {
            String[] cols = new String[] { "client_ip", "server_ssh_port", "server_fasp_port" };

        	m_UpdateClientInfoStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_sessions", cols) +
										     								 " where stats_id = ?");
        }
    }

    /**
     * Selects this class's 20 columns in the order read expects, then the base columns from
     * getLoadCols, joining fasp_sessions to fasp_stats. A given where clause is kept and extended
     * with and; otherwise the join condition starts its own where. Example: "where fs.session_id
     * in ('a')" yields "... as stats where fs.session_id in ('a') and fs.stats_id = " followed by
     * getJoinCol.
     */
    private static String getLoadQuery(String p_WhereClause)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append("fs.session_id");
        sb.append(", fs.transfer_id");
        sb.append(", fs.server_node_id");
        sb.append(", fs.server_ip");
        sb.append(", fs.server_ssh_port");
        sb.append(", fs.server_fasp_port");
        sb.append(", fs.client_node_id");
        sb.append(", fs.client_ip");
        sb.append(", fs.client_fasp_port");
        sb.append(", fs.args_attempted");
        sb.append(", fs.args_completed");
        sb.append(", fs.paths_attempted");
        sb.append(", fs.paths_failed");
        sb.append(", fs.paths_irreg");
        sb.append(", fs.paths_excluded");
        sb.append(", fs.dirscans_completed");
        sb.append(", fs.filescans_completed");
        sb.append(", fs.mkdirs_attempted");
        sb.append(", fs.mkdirs_failed");
        sb.append(", fs.mkdirs_passed, ");
        sb.append(getLoadCols());
        sb.append(" from ");
        sb.append("fasp_sessions");
        sb.append(" as fs, ");
        sb.append("fasp_stats");
        sb.append(" as stats ");

        if (p_WhereClause != null)
        {
            sb.append(p_WhereClause);
            sb.append(" and");
        }
        else
        {
            sb.append("where");
        }

        sb.append(" fs.stats_id = " + getJoinCol());

        return sb.toString();
    }

    /**
     * Reads positions 1 to 20, in getLoadQuery's column order, into a new entry, then hands index
     * 21 to AbstractStatsDb.read for the base columns. getInt yields 0 for a SQL NULL port or
     * counter.
     */
    private static SessionStats read(ResultSet p_Rs) throws SQLException
    {
        Integer idx = 1;
    	SessionStats dbStats = new SessionStats();
    	
    	dbStats.setSessionUUID(p_Rs.getString(idx++));
    	dbStats.setTransferId(p_Rs.getString(idx++));

    	dbStats.setServerNodeId(p_Rs.getString(idx++));
    	dbStats.setServerAddress(p_Rs.getString(idx++));
    	dbStats.setServerSSHPort(p_Rs.getInt(idx++));
    	dbStats.setServerFASPPort(p_Rs.getInt(idx++));

    	dbStats.setClientNodeId(p_Rs.getString(idx++));
    	dbStats.setClientAddress(p_Rs.getString(idx++));
    	dbStats.setClientFASPPort(p_Rs.getInt(idx++));
    	
    	dbStats.setArgsAttempted(p_Rs.getInt(idx++));
    	dbStats.setArgsCompleted(p_Rs.getInt(idx++));
    	dbStats.setPathsAttempted(p_Rs.getInt(idx++));
    	dbStats.setPathsFailed(p_Rs.getInt(idx++));
    	dbStats.setPathsIrreg(p_Rs.getInt(idx++));
    	dbStats.setPathsExcluded(p_Rs.getInt(idx++));
    	dbStats.setDirscansCompleted(p_Rs.getInt(idx++));
    	dbStats.setFilescansCompleted(p_Rs.getInt(idx++));
    	dbStats.setMkdirsAttempted(p_Rs.getInt(idx++));
    	dbStats.setMkdirsFailed(p_Rs.getInt(idx++));
    	dbStats.setMkdirsPassed(p_Rs.getInt(idx++));
    	
        // idx is 21 here; the callee cannot change this local, since Integer is immutable.
        AbstractStatsDb.read(dbStats, idx, p_Rs);

        return dbStats;
    }
    
    /**
     * Must run before any write or keyed load, since truncate relies on these widths.
     */
    public static void initializeStringLength(DbTx p_DbTx) throws SQLException
    {
        Statement stmt = p_DbTx.createStatement();
        // The condition 1<0 never holds, so the query returns no rows but still carries the column
        // metadata.
        ResultSet rs = stmt.executeQuery("select session_id, transfer_id, server_node_id, server_ip, client_node_id, client_ip from fasp_sessions " +
        		                         "where 1<0");
        ResultSetMetaData rsmd = rs.getMetaData();
        
        // Select position i+1 fills ordinal i, so the select and the enum must keep the same
        // order; each column's display size becomes its truncation width.
        for (int i = 0; i < s_ColumnLen.length; ++i)
        	s_ColumnLen[i] = rsmd.getColumnDisplaySize(i+1);
        
        JdbcHelper.close(rs);
    }
}
