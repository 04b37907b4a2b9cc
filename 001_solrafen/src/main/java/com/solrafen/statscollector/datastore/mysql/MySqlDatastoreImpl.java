/*
 * Stores the collector's state in a MySQL database through JDBC: which nodes get polled and by
 * whom, the per-poll session, transfer and file statistics, node API configurations, queued API
 * commands and configuration values. Every public operation opens a DbTx from the injected factory
 * and repeats its body while tx.start() returns true, ending each attempt with commit, or with
 * rollback of the caught exception, and then close. Nodes move through a lock cycle in
 * sc_nodes_poll_status: getNextPollTask writes this instance's UUID into locked_by, storeStats
 * refreshes the keep-alive mid-poll, and pollCompleted or pollFailed clear the lock, while
 * cleanStalledPollers frees locks whose keep-alive has lapsed. Timestamps kept in milliseconds
 * come from a database-server clock, so several collector processes sharing one database compare
 * times on the same basis.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.DbTxFactory;
import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.common.jdbc.PersistenceException;
import com.solrafen.common.jdbc.PrepStatementHelper;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.PollFailure;
import com.solrafen.statscollector.api.model.NodeApiConfig;
import com.solrafen.statscollector.config.ConfigProps;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.ApiCommand;
import com.solrafen.statscollector.data.SolrafenNode;
import com.solrafen.statscollector.data.FileTransferStats;
import com.solrafen.statscollector.data.ReportedBy;
import com.solrafen.statscollector.data.SessionStats;
import com.solrafen.statscollector.data.SessionStatus;
import com.solrafen.statscollector.data.TransferStats;
import com.solrafen.statscollector.datastore.AbstractDatastoreImpl;
import com.solrafen.statscollector.datastore.DbTables;
import com.solrafen.statscollector.security.PasswordManager;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.ObjectHelper;
import com.castify.common.util.clock.Clock;
import com.google.common.base.Ticker;
import com.google.inject.Inject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datastore backed by MySQL; protected helpers take an already started DbTx so that several steps
 * share one transaction, and public methods wrap them in their own transaction loop.
 */
public class MySqlDatastoreImpl extends AbstractDatastoreImpl implements Datastore
{
	/**
	 * Shared logger for all datastore activity, including the stalled-poller, disabled-node and
	 * password warnings.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MySqlDatastoreImpl.class);
	/**
	 * SQL expression spliced into queries so that created_at, updated_at and the date arithmetic
	 * use the database server's time, not the JVM's.
	 */
	private static final String NOW = "now()";
	/**
	 * Sentinel that getNextPollTask compares by reference: it means a node was just disabled and
	 * another node should be looked up at once, so its time value is never used as a poll time.
	 */
	private static final Datastore.PollTask REPEAT = new Datastore.PollTask(0L);
	
	/**
	 * Source of every DbTx; destroy() releases it, so no method of this class works after destroy.
	 */
	private final DbTxFactory m_DbTxFactory;
	/**
	 * Encrypts and decrypts node passwords when password encryption is turned on in the
	 * configuration.
	 */
	private final PasswordManager m_PasswordManager;
	/**
	 * One shared instance handed out by getTestExtensions; as an inner class it reaches this
	 * datastore's transactions and helpers.
	 */
	private final TestExtensionsImpl m_TestExtensions;
	/**
	 * Millisecond clock that currentTs() reads; the sync interval set in the constructor controls
	 * how often it is aligned with the database server.
	 */
	private final DbServerClock m_ServerClock;
    private final ApplicationPaths m_ApplicationPaths;
    /**
     * Built from the same configuration and passed to each of the statistics table helpers created
     * in storeStats.
     */
    private final SqlExceptionHelper m_SqlExceptionHelper;

	/**
	 * Injection constructor; the server clock and the SQL exception helper are built here, while
	 * the test extensions are created eagerly.
	 */
	@Inject
	public MySqlDatastoreImpl(
	    DbTxFactory p_DbTxFactory,
	    Clock p_Clock,
	    Ticker p_Ticker,
		StatsCollectorConfig p_Config,
		PasswordManager p_PasswordManager,
        ApplicationPaths p_ApplicationPaths)
	{
		super(p_Clock, p_Config);

		m_DbTxFactory = p_DbTxFactory;
		m_PasswordManager = p_PasswordManager;
		m_ApplicationPaths = p_ApplicationPaths;
		m_TestExtensions = new TestExtensionsImpl();

		// Ten minutes: 10 * 60 * 1000 = 600,000 ms between alignments of the server clock with the
		// database.
		long serverClockSyncInterval = 10 * 60 * 1000L;	//milliseconds
		m_ServerClock = new DbServerClock(m_DbTxFactory, p_Clock, p_Ticker, serverClockSyncInterval);
		m_SqlExceptionHelper = new SqlExceptionHelper(p_Config);
	}

	/**
	 * Must run before any other operation: it fails when the schema version differs from the one
	 * this code expects, then caches the maximum string lengths of the statistics tables.
	 */
	@Override
	public void init() throws IllegalStateException, PersistenceException
	{
		// Reads sc_version in its own transaction; an empty table yields 0, which fails the check
		// below.
		long schemaVersion = getSchemaVersion();
		if (DbTables.SCHEMA_VERSION != schemaVersion)
		{
			throw new IllegalStateException("DB schema not up-to-date: expected version [7] current version ["+schemaVersion+"]");
		}

		LOG.info("Database schema version ["+schemaVersion+"]");
		// The schema version is stored into the shared configuration object as the collector
		// version.
		m_Config.setStatsCollectorVersion(schemaVersion);
		
		//initialize string lengths
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
			    // All four table helpers read their column lengths in one transaction, so an SQL
			    // failure rolls back the whole step for this attempt.
			    AbstractStatsDb.initializeStringLength(tx);
			    TransferStatsDb.initializeStringLength(tx);
			    FileTransferStatsDb.initializeStringLength(tx);
				SessionStatsDb.initializeStringLength(tx);
				tx.commit();
			}
			catch (SQLException e)
			{
				tx.rollback(e);
			}
			finally
			{
				tx.close();
			}
		}
	}
	
	/**
	 * Releases the transaction factory; called at shutdown.
	 */
	@Override
	public void destroy()
	{
		m_DbTxFactory.destroy();
	}
	
    /**
     * Frees node locks held by any collector whose keep-alive was not refreshed within the
     * keep-alive timeout, for example after a crash.
     */
    @Override
    public void cleanStalledPollers() throws PersistenceException
    {
        DbTx tx = getTransaction();
        while (tx.start())
        {
            try
            {
                // Example: a keep-alive timeout of 120,000 ms and a current server time of
                // 1,000,000 unlock every locked row whose keep_alive_ts is below 880,000.
                Statement stmt = tx.createStatement();
                
                //only reset pollers whose have timed out
                //do NOT reset the last poll timestamp column!
                //this prevents rapid polling in case of a misconfiguration of the keep-alive timeout (for example if a node is overloaded and session queries response times are > keep-alive timeout)
                //as long as the keep-alive timeout is correctly set up, there is no difference between resetting the timestamp or not
                int count = stmt.executeUpdate("update sc_nodes_poll_status set "+
                        "locked_by=null, "+
                        "keep_alive_ts=0, "+
                        "poll_status='"+JdbcHelper.fromEnum(SolrafenNode.PollStatus.IDLE)+"' "+
                        "where locked_by is not null and "+
                        "keep_alive_ts < "+(currentTs()-m_Config.getKeepAliveTimeout().getMillis()));
                
                // Committing before the log line means the warning reports only resets that were
                // committed.
                tx.commit();
                
                if (count > 0)
                {
                    LOG.warn("Cleaned ["+count+"] stalled pollers!");
                }
            }
            catch (SQLException ex)
            {
                tx.rollback(ex);
            }
            finally
            {
                tx.close();
            }
        }
    }
    
    /**
     * Picks the enabled, unlocked node polled longest ago and either disables it, locks it for
     * this instance, or reports when the next poll will be due; returns a PollTask carrying either
     * the node or a time.
     */
    @Override
    public PollTask getNextPollTask() throws PersistenceException
    {
    	// Stays null when no branch below chooses a result, which is the signal to compute the
    	// next poll time instead.
    	PollTask result = null;
        DbTx tx = getTransaction();
        while (tx.start())
        {
            try
            {
                Statement stmt = tx.createStatement();
    
                //find the node that was least recently polled and lock if the poll should be attempted
    			ResultSet rs = stmt.executeQuery(
    					"select node.host_ip, "+
    								"node.user, "+
    								"node.user_type, "+
    								"ps.last_poll_ts, "+
    								"ps.id, "+
    								"node.reported_at, "+
    								"node.last_successful_poll"+		//select columns
    					" from fasp_nodes node, "+												//from statement
    								"sc_nodes_poll_status ps "+
    					" where node.node_status"+
    								" <> '"+JdbcHelper.fromEnum(SolrafenNode.NodeStatus.DISABLED)+"'"+	//where clause
    							" and node.id=ps.id"+
    							" and ps.locked_by is null"+						//available for poll
    					" order by ps.last_poll_ts asc limit 1 for update");		//order by
    			
    			// The select uses "for update", so the row stays locked until commit and two
    			// collectors cannot claim the same node at once.
    			if (rs.next())
    			{
    				int idx = 1;
    				String hostip = rs.getString(idx++);
    				String user = rs.getString(idx++);
    				SolrafenNode.UserType userType = JdbcHelper.toEnum(SolrafenNode.UserType.class, rs.getString(idx++));
    				// last_poll_ts is a millisecond value from currentTs(), while reported_at and
    				// last_successful_poll are SQL timestamps.
    				long lastPollTs = rs.getLong(idx++);	//local ts
    				long id = rs.getLong(idx++);
    				Timestamp reportedAt = rs.getTimestamp(idx++);	//utc
    				Timestamp lastSuccessfulPollTs = rs.getTimestamp(idx++);	//utc
    				
    				// The same Statement runs the later update and the next-poll query, and a new
    				// execution on a Statement closes its open result set, so the row is read
    				// completely first.
    				rs.close(); //close the result set before running any subsequent query  
    
    				long currentTs = currentTs();
    
    				// A node with no reported_at, or one whose report and last good poll are too
    				// old, is marked DISABLED; the others go on to the due check.
    				if (shouldBeDisabled(reportedAt, lastSuccessfulPollTs, currentTs))
    				{
    					//if node has not been reported via register/webhooks and its last successful poll is older than removal_period
    					//- disable node
                        LOG.warn("Disabling node ["+hostip+"], user ["+user+"]: " +
                                "last reported at ["+reportedAt+"] last successful poll ["+lastSuccessfulPollTs+
                                "] node removal period ["+m_Config.getNodeRemovalPeriod()+
                                "] node-in-error removal period ["+m_Config.getNodeInErrorRemovalPeriod()+"]");
    					
    					// A minimal node carrying just the keys and the new status that
    					// updateNodeStatus needs.
    					SolrafenNode node = new SolrafenNode();
                        node.setHostAddress(hostip);
    					node.setUser(user);
    					node.setUserType(userType);
                        node.setNodeStatus(SolrafenNode.NodeStatus.DISABLED);
                        // Force is true so the status is written even when no poll config
                        // references the node any more.
                        updateNodeStatus(tx, node, true);
                        
    					// After commit the method calls itself, so one call can disable several
    					// stale nodes in a row before it returns a real task.
    					result = REPEAT;
    				}
    				else if (isNextPollDue(lastPollTs, currentTs) ||
    						 detectTimeJump(lastPollTs, currentTs))
    				{
    					//if next poll is due, acquire the lock
    					int count = stmt.executeUpdate("update sc_nodes_poll_status set "+
    							"locked_by = '"+m_Config.getUUID()+"', "+
    							"last_poll_ts = "+currentTs+", "+
    							"keep_alive_ts = "+currentTs+", "+
    							"poll_status = '"+JdbcHelper.fromEnum(SolrafenNode.PollStatus.LOCKED)+"'"+
    					        " where id="+id);
    					// Updating by primary id must touch exactly one row; anything else throws,
    					// and the attempt is rolled back.
    					if (count != 1)
    					{
    						throw new SQLException("Couldn't update node ["+hostip+"] user ["+user+"] for polling");
    					}
    					
    					//get the node to be polled
    					result = new PollTask(loadNode(tx, hostip, user, userType));
    				}
    			}
    			
    			//None of the nodes needs polling
    			if (result == null)
    			{
    			    // Runs when no node is available or the oldest one is not yet due.
    			    result = new PollTask(getNextPollTime(stmt));
    			}
    			
				tx.commit();
            }
            catch (SQLException ex)
            {
                tx.rollback(ex);
            }
            finally
            {
                tx.close();
            }
        }
        
        // REPEAT triggers a fresh lookup; a null result, which remains when no attempt set a
        // result, falls back to now plus the polling period.
        if (result == REPEAT)
        {
            return getNextPollTask();
        }
        else if (result != null)
        {
            return result;
        }
        else
        {
            //severe workflow or programming error
            return new PollTask(m_Clock.currentTimeMillis() + m_Config.getPollingPeriod().getMillis());
        }
    }

	/**
	 * A node that was never reported is always disabled. Otherwise && binds before ||: disable
	 * when the report is older than the removal period, or when both the report and the last
	 * successful poll (if there ever was one) are older than the in-error period. Example: with removal 7 days and
	 * in-error 1 day, a node reported 2 days ago and last polled 3 days ago is disabled.
	 */
	private boolean shouldBeDisabled(Timestamp p_ReportedAt, Timestamp p_LastSuccessfulPollTs, long p_CurrentTs)
    {
        // A null reported_at short-circuits before getTime() would be called on it.
        if (p_ReportedAt == null) return true;
        return p_ReportedAt.getTime()+m_Config.getNodeRemovalPeriod().getMillis() < p_CurrentTs ||
			   p_ReportedAt.getTime()+m_Config.getNodeInErrorRemovalPeriod().getMillis() < p_CurrentTs &&
				(p_LastSuccessfulPollTs == null || p_LastSuccessfulPollTs.getTime()+m_Config.getNodeInErrorRemovalPeriod().getMillis() < p_CurrentTs);
    }
    
    /**
     * Returns the millisecond time of the next due poll, based on the least recently polled
     * enabled node whether locked or not, and never earlier than 100 ms from now.
     */
    private long getNextPollTime(Statement p_Statement) throws SQLException
    {
        ResultSet rs = null;
        
        try
        {
            rs = p_Statement.executeQuery(
                "select ps.last_poll_ts"+ //local ts
                " from fasp_nodes node, "+
                    "sc_nodes_poll_status ps "+
                " where node.node_status <> '"+JdbcHelper.fromEnum(SolrafenNode.NodeStatus.DISABLED)+"' "+
                    "and node.id = ps.id "+
                "order by ps.last_poll_ts asc limit 1");
            // Example: polling period 60,000 ms, oldest poll converted to local time 5,000, now
            // 100,000; 5,000 + 60,000 is already past, so the result is 100,100.
            if (rs.next())
            {
                long lastPollTs = rs.getLong(1); //local ts
                //calculate ts in db server local time
                return Math.max(m_ServerClock.asLocalTime(lastPollTs) + m_Config.getPollingPeriod().getMillis(),
                                m_Clock.currentTimeMillis() + 100);
            }
            
            //no nodes in DB yet
            LOG.debug("No solrafen nodes yet");
            // Without any enabled node the caller sleeps one full polling period.
            return m_Clock.currentTimeMillis() + m_Config.getPollingPeriod().getMillis();
        }
        finally
        {
            // Closes only the result set; the statement belongs to the caller.
            JdbcHelper.close(rs);
        }
    }

    /**
     * Records a successful, finished poll in its own transaction and unlocks the node.
     */
    @Override
    public void pollCompleted(SolrafenNode p_Node) throws PersistenceException
    {
		DbTx tx = getTransaction();
		while (tx.start())
		{
        	try
	        {
				pollCompleted(tx, p_Node, true);
	        	tx.commit();	            	
	        }
	        catch (SQLException ex)
	        {
	            tx.rollback(ex);
	        }
	        finally
	        {
	            tx.close();
	        }
		}
    }
	
	/**
	 * Marks a poll as successful: updates the node row, then poll status, then node status;
	 * p_IsFinal says whether the lock is released. Returns whether the status update matched a
	 * row.
	 */
	protected boolean pollCompleted(DbTx p_Tx, SolrafenNode p_Node, boolean p_IsFinal) throws SQLException
	{
		//update node
        PrepStatementHelper ps = null;
        // GEN4_CLUSTER nodes are keyed by host name, other nodes by host IP, together with the
        // user name.
        if (p_Node.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER)
        {
        	ps = JdbcHelper.prepare(p_Tx, 
                 "update fasp_nodes set "+
                         "updated_at=now(), "+
                         "last_successful_poll=now(), "+
                         "active_sessions=? "+
                 "where host_name=? and user=?");
        }
        else
        {
        	ps = JdbcHelper.prepare(p_Tx, 
                 "update fasp_nodes set "+
                         "updated_at=now(), "+
                         "last_successful_poll=now(), "+
                         "active_sessions=? "+
                 "where host_ip=? and user=?");
        }
        try
        {
            // Bind order follows the SQL text: active session count, then the host key, then the
            // user.
            ps.setInt(p_Node.getReportedActiveSessions());
            
            ps.setVarchar((p_Node.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER) ? p_Node.getHostName() : p_Node.getHostAddress());
            ps.setVarchar(p_Node.getUser());
            
            int count = ps.executeUpdate();
            // Zero rows means no node row with these keys, so the poll is not recorded and the
            // attempt is rolled back.
            if (count != 1)
            {
                throw new SQLException("Unknown node "+p_Node);
            }
            
            // Refreshes the token and timestamps; when final it also clears locked_by and sets
            // IDLE.
            updatePollStatus(p_Tx, p_Node, p_IsFinal);

            // The in-memory node is updated too, so callers see ACTIVE with no error text.
            p_Node.setNodeStatus(SolrafenNode.NodeStatus.ACTIVE);
            p_Node.setErrorDescription(null);
            // Not forced: the status stays unchanged when no poll config references the node any
            // more.
            return updateNodeStatus(p_Tx, p_Node, false);
        }
        finally
        {
            ps.close();
        }
	}
    
    /**
     * Writes node_status and err_desc for the row with this host IP and user; p_Force decides
     * whether a node without poll config may be updated. Returns true only when exactly one row
     * changed.
     */
    protected boolean updateNodeStatus(DbTx p_Tx, SolrafenNode p_Node, boolean p_Force) throws SQLException
    {
        String query = "update fasp_nodes n "+
                         "set n.node_status=?, "+
                             "n.err_desc=? "+
                         "where n.host_ip=? and "+
                               "n.user=?";
        
        // For NODED users any config row with the same host name and user type is enough; for
        // other types the config's user name, with null read as the empty string, must equal the
        // node's user.
        if (!p_Force)
        {
            //do not update status if mapping between user and domain is removed
            query += " and exists (select * from sc_nodes_poll_config pc where pc.host_name"+
                     "=n.host_name"+
                     " and pc.user_type=n.user_type"+
                     " and ( n.user_type='"+JdbcHelper.fromEnum(SolrafenNode.UserType.NODED)+"' or "+
                        "IFNULL(pc.user_name, '')=n.user))";
        }

        PrepStatementHelper ps = JdbcHelper.prepare(p_Tx, query);

        try
        {
            // The four binds match the four placeholders; the appended subquery adds none.
            ps.setEnum(p_Node.getNodeStatus());
            ps.setVarchar(p_Node.getErrorDescription());
            ps.setVarchar(p_Node.getHostAddress());
            ps.setVarchar(p_Node.getUser());
            
            int count = ps.executeUpdate();
            // Zero rows covers both a missing node and one whose config was removed.
            if (count == 1)
            {
                return true;
            }

            LOG.debug("Node ["+p_Node+"] was disabled or does not exist. Update affected ["+count+"] rows.");
            return false;
        }
        finally
        {
            ps.close();
        }
    }
    
    /**
     * Stamps last_poll_ts and keep_alive_ts with the server time on both the node object and its
     * poll status row; a final call also releases the lock and sets IDLE.
     */
    protected void updatePollStatus(DbTx p_Tx, SolrafenNode p_Node, boolean p_IsFinal) throws SQLException
    {
        //update poll status
        long currentTs = currentTs();
        p_Node.setLastPollTs(currentTs);
        p_Node.setKeepAliveTs(currentTs);

        // The lock columns are present only when p_IsFinal, so a non-final call, as made from
        // storeStats, keeps the node locked and only pushes its keep-alive forward.
        PrepStatementHelper ps = JdbcHelper.prepare(p_Tx, 
                 "update sc_nodes_poll_status set "+
                 		"iteration_token=?, "+
                         "last_poll_ts=?, "+
                         "keep_alive_ts=?"+
                         (p_IsFinal ? ", "+
                         "locked_by=?, "+
                         "poll_status=?" : "")+
                 " where id=?");
        try
        {
            // Bind order: iteration token, last poll, keep-alive, then locked_by and poll status
            // when final, then the id.
            ps.setVarbinary(p_Node.getSessionIterationToken());
            ps.setLong(p_Node.getLastPollTs());
            ps.setLong(p_Node.getKeepAliveTs());
            
            if (p_IsFinal)
            {
            	LOG.info("Setting poll status to IDLE " + p_Node.getNodeType() + " Host name [" + p_Node.getHostName() + "] p_IsFinal" + p_IsFinal);
            	p_Node.setPollStatus(SolrafenNode.PollStatus.IDLE);
            	
	            //unlock the node (we currently own it)
	            ps.setVarbinary((byte[])null);
	            // Takes the IDLE value just set on the node object above.
	            ps.setEnum(p_Node.getPollStatus());
            }
            // Relies on the node's id having been loaded, for example by loadNode in
            // getNextPollTask.
            ps.setLong(p_Node.getID());
            
            int count = ps.executeUpdate();
            // The row is addressed by primary key, so any count other than 1 throws.
            if (count != 1)
            {
                throw new SQLException("Updating node status after poll success affected ["+count+"] rows.");
            }
        }
        finally
        {
            ps.close();
        }
    }
    
    /**
     * Records a failed poll: the node gets status ERROR and the failure text, its lock is
     * released, and the status write is skipped when no poll config references the node.
     */
    @Override
	public void pollFailed(PollFailure p_PollFailure) throws PersistenceException
	{
    	LOG.warn(String.valueOf(p_PollFailure));

    	SolrafenNode node = p_PollFailure.getNode();
    	node.setNodeStatus(SolrafenNode.NodeStatus.ERROR);
		// The type and description are joined and abbreviated to at most 255 characters, so longer
		// texts end in an ellipsis.
		node.setErrorDescription(StringUtils.abbreviate(p_PollFailure.getType()+": "+p_PollFailure.getDescription(), 255));
    	
		DbTx tx = getTransaction();
		while (tx.start())
		{
        	PrepStatementHelper ps = null;
            try
	        {
    			//update node
            	if (node.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER)
                {
	                // GEN4_CLUSTER nodes are addressed by host name; the bind below picks the
	                // matching key.
	                ps = JdbcHelper.prepare(tx,
	                        "update fasp_nodes set "+
	                                "updated_at=now(), "+
	                                "err_desc=? "+
	                        "where host_name=? and user=?");
                }
	            else
	            {
	            	// Other node types are addressed by host IP.
	            	ps = JdbcHelper.prepare(tx,
	                        "update fasp_nodes set "+
	                                "updated_at=now(), "+
	                                "err_desc=? "+
	                        "where host_ip=? and user=?");
	            }
	            
	            ps.setVarchar(node.getErrorDescription());
                ps.setVarchar((node.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER) ? node.getHostName() : node.getHostAddress());
	            ps.setVarchar(node.getUser());
	            
	            int count = ps.executeUpdate();
	            // Unlike pollCompleted, a row count other than 1 is only logged here and the
	            // method goes on.
	            if (count != 1)
	            {
	                LOG.debug("Updating node after poll failure affected ["+count+"] rows.");
	            }
	            // Final: clears the lock so the node can be polled again after the failure.
	            updatePollStatus(tx, node, true);
	            // The boolean result is not used; a node without config keeps its stored status.
	            updateNodeStatus(tx, node, false);
	            tx.commit();
    		}
	        catch (SQLException ex)
	        {
	            tx.rollback(ex);
	        }
		    finally
            {
                tx.close();
            }
		}
	}
    
    /**
     * Inserts or updates a node's reported information without touching active sessions or poll
     * status; returns true only when a new node row was inserted.
     */
    @Override
    public boolean updateNodeInfo(SolrafenNode p_Node) throws PersistenceException
	{
    	boolean res = false;
    	
		// A missing report time is filled with the server time, since shouldBeDisabled disables
		// nodes whose reported_at is null.
		if (p_Node.getReportedAt() == null)
		{
			p_Node.setReportedAt(new Date(currentTs()));
		}

		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				// Node info only, status not forced.
				res = saveNode(tx, p_Node, true, false);

				tx.commit();
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		return res;
	}

    /**
     * Saves one poll's session and file statistics, rebuilds the per-transfer aggregates, hands
     * out modification sequence numbers, and then marks the poll successful without unlocking the
     * node. Returns the result of pollCompleted.
     */
    @Override
    public boolean storeStats(List<SessionStats> p_SessionStats, List<FileTransferStats> p_FileTransferStats,  SolrafenNode p_Node, OpStats p_OpStats) throws PersistenceException
    {
    	boolean res = false;

		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				Statement stmt = tx.createStatement();
				TransferStatsDb transferStatsDb = new TransferStatsDb(tx, m_SqlExceptionHelper);
				SessionStatsDb sessionStatsDb = new SessionStatsDb(tx, m_SqlExceptionHelper);
				// Locks and reads the global sequence counter, so the numbers handed out below are
				// unique across collector processes until commit.
				long dbSequence = IteratorSequenceDb.loadForUpdate(stmt);
				// Each insert or change below takes the next number: a new row takes two (created
				// and modified), a changed row takes one.
				long nextSequence = dbSequence;
				// One timestamp is shared by all rows written in this call.
				Date updatedAt = new Date(currentTs());

				// Attaches any stored copy of each incoming session, which the loop below reads
				// through getDbSessionStats().
				SessionStatsDb.load(p_SessionStats, stmt);
				//read transfer stats from DB
				HashMap<String, TransferStats> idToTransfer = new HashMap<>();
				// Builds one TransferStats per distinct transfer id in the batch before loading,
				// so TransferStatsDb.load can fill them from the database in one go.
				for (SessionStats sessionStats : p_SessionStats)
				{
					TransferStats transferStats = idToTransfer.get(sessionStats.getTransferId());
					if (transferStats == null)
					{
						transferStats = new TransferStats();
						transferStats.setTransferId(sessionStats.getTransferId());
						transferStats.setUpdatedAt(updatedAt);
						idToTransfer.put(transferStats.getTransferId(), transferStats);
					}
					sessionStats.setUpdatedAt(updatedAt);
				}
				// Fills the collected transfers from the database where rows exist;
				// isLoadedFromDB() later shows which ones were found.
				TransferStatsDb.load(idToTransfer, stmt);

				for (SessionStats sessionStats : p_SessionStats)
				{
					//set transfer stats
					TransferStats transferStats = idToTransfer.get(sessionStats.getTransferId());

					// No stored row: the session is new and is inserted.
					if (sessionStats.getDbSessionStats() == null)
					{
						// Example: with the counter at 100, the first new session gets created 100
						// and modified 101, the next 102 and 103.
						sessionStats.setSeqnoCreated(nextSequence++);
						sessionStats.setSeqnoModified(nextSequence++);

						sessionStatsDb.insert(sessionStats, p_OpStats);

						// We need to distinguish between two different cases:
						// 1) The first session is loaded (eiter new or the first one of a transfer).
						//    This includes missing retry sessions, because for these transferStats.isLoadedFromDB() is true.
						// 2) Any other session is loaded - will be called "new".
						if (transferStats.isLoadedFromDB() || transferStats.hasChanged())
						{
							//new session, is it the last or the first?
							if (transferStats.getStatus() != SessionStatus.WILLRETRY && sessionStats.getStatus() == SessionStatus.ERROR &&
								sessionStats.getReportedBy() == ReportedBy.CLIENT)
							{
								// A client-reported ERROR for a transfer whose status is not
								// WILLRETRY is treated as an older session that was missing, not
								// as the newest one.
								transferStats.aggregateOldMissingSession(sessionStats);
							}
							else
							{
								// Otherwise the new session is taken to be the transfer's latest.
								transferStats.aggregateNewLastSession(sessionStats);
							}
						} else {
							// This is the first session of a missing transfer.
							transferStats.aggregateFirstSession(sessionStats);
						}
					}
					else
					{
						// Stored row exists: the created sequence number is kept and only changes
						// are written.
						SessionStats dbSessionStats = sessionStats.getDbSessionStats();
						// The created number never changes once assigned.
						sessionStats.setSeqnoCreated(dbSessionStats.getSeqnoCreated());

						// Full update only for the transfer's last session, when bytes grew, or
						// when bytes are equal and the status changed; a status change away from
						// VALIDATING counts only for incoming sessions. Example: stored
						// VALIDATING, incoming COMPLETED with equal bytes on an outgoing session
						// gives false, so no full update.
						if (sessionStats.getSessionUUID().equals(transferStats.getLastSessionId()) &&
							(dbSessionStats.getBytesTransferred() < sessionStats.getBytesTransferred() ||
							 dbSessionStats.getBytesTransferred() == sessionStats.getBytesTransferred() &&
							 dbSessionStats.getStatus() != sessionStats.getStatus() &&
							 (dbSessionStats.getStatus() != SessionStatus.VALIDATING ||
							  sessionStats.getStatus() != SessionStatus.VALIDATING && sessionStats.isIncoming())))
						{
							// One number marks the modification.
							sessionStats.setSeqnoModified(nextSequence++);

							//keep previous data - in case data has been updated by another stats-collector process
							if (dbSessionStats.getServerAddress() != null &&
								sessionStats.getServerAddress() == null)
							{
								// Incoming data without server address info keeps the stored
								// server address and client FASP port.
								sessionStats.setServerAddress(dbSessionStats.getServerAddress());
                                sessionStats.setClientFASPPort(dbSessionStats.getClientFASPPort());
							}
							if (dbSessionStats.getClientAddress() != null &&
								sessionStats.getClientAddress() == null)
							{
								// Likewise keeps the stored client address and the server ports.
								sessionStats.setClientAddress(dbSessionStats.getClientAddress());
								sessionStats.setServerSSHPort(dbSessionStats.getServerSSHPort());
								sessionStats.setServerFASPPort(dbSessionStats.getServerFASPPort());
							}

							//update 'last' session
							sessionStatsDb.update(sessionStats, p_OpStats);

							//update transfer aggregation with diff info (since nodes does not order transfer stats)
							transferStats.aggregateLastSession(dbSessionStats, sessionStats);
						}
						else
						{
							// Not a full update, but the server address arrived for the first
							// time: only the server information is written.
							if (dbSessionStats.getServerAddress() == null &&
								sessionStats.getServerAddress() != null)
							{
								//this handles the following scenario:
								//scenario 1: a node sends 'running' status, then posts server-address info
								//scenario 2: missing push session was derived from an old pull session, which already has server-address info

								sessionStats.setSeqnoModified(nextSequence++);
								// The client branch below is skipped when this one runs.
								sessionStatsDb.updateServerInfo(sessionStats, p_OpStats);
							}
							else if (dbSessionStats.getClientAddress() == null &&
									 sessionStats.getClientAddress() != null)
							{
								// First arrival of the client address: only the client information
								// is written.
								sessionStats.setSeqnoModified(nextSequence++);
								sessionStatsDb.updateClientInfo(sessionStats, p_OpStats);
							}

							//update transfer aggregation with diff info (since nodes does not order transfer stats)
							transferStats.complementGeneralInfo(sessionStats);
						}
					}
				}

				//update transfer stats (only those that have changed)
				for (Map.Entry<String, TransferStats> e : idToTransfer.entrySet())
				{
					// Only transfers marked changed by the aggregation calls above are written.
					TransferStats transferStats = e.getValue();

					if (transferStats.hasChanged())
					{
						//make-aware seq_modified is filled
						if (transferStats.needDistinctStats() ||
							(transferStats.isLoadedFromDB() &&
							transferStats.getSessionCount() > 1))	//make aware DB value
						{
							// A modified number is given to transfers that need distinct
							// statistics or that already exist with more than one session.
							transferStats.setSeqnoModified(nextSequence++);
						}
						// TransferStatsDb decides from the object whether to insert or update.
						transferStatsDb.save(transferStats, p_OpStats);
					}
				}
				
				// Fasp File Transfer info
				if (!m_Config.getSqlIgnoreFaspFiles() && (p_FileTransferStats != null))
				{
					// Runs only when file statistics are not disabled in the configuration and a
					// list was given.
					FileTransferStatsDb fileTransferStatsDb = new FileTransferStatsDb(tx, m_SqlExceptionHelper);
					
					// Attaches any stored copy of each incoming file record, which
					// getDbFileTransferStats() returns below.
					FileTransferStatsDb.load(p_FileTransferStats, stmt);
					for (FileTransferStats stats : p_FileTransferStats)
					{
					    // Same timestamp as the sessions and transfers of this call.
					    stats.setUpdatedAt(updatedAt);
					    
					    // New file record: inserted with two new sequence numbers.
					    if (stats.getDbFileTransferStats() == null)
					    {
					   		stats.setSeqnoCreated(nextSequence++);
					   		stats.setSeqnoModified(nextSequence++);
					   		 
				   			// Without contributors the count is 1 when size differs from start
				   			// offset, else 0; with contributors it is their number plus one, so
				   			// two contributors give 3.
				   			if (stats.getContributors() == null)
					   			stats.setSessionCount((stats.getSize() != stats.getStartOffset()) ? 1 : 0);
					  		else
					  			stats.setSessionCount(stats.getContributors().size() + 1);
					   		 
					    	// Written with the numbers and session count just set.
					    	fileTransferStatsDb.insert(stats, p_OpStats);
					    }
					    else
					    {
					        // Stored record exists: update only when the incoming data is newer.
					        FileTransferStats dbStats = stats.getDbFileTransferStats();
					        stats.setSeqnoCreated(dbStats.getSeqnoCreated());
					        
					        // May be null when no session in this batch belongs to the file's
					        // transfer; the last condition below then does not apply.
					        TransferStats transferStats = idToTransfer.get(stats.getTransferId());
					        
					        //if we have a newer version, a status change within the same session, or a new last session of the transfer
					        if ( ((stats.getBytesWritten() > dbStats.getBytesWritten())) ||
					        	 ((stats.getSessionUUID().equals(dbStats.getSessionUUID()) && (stats.getStatus() != dbStats.getStatus()))) ||
					        	 ((transferStats != null) &&
					        	  (!stats.getSessionUUID().equals(dbStats.getSessionUUID())) && 
					        	  (stats.getSessionUUID().equals(transferStats.getLastSessionId()))
					        	 )
					           )
					        {
								// Full update: bytes written grew, the status changed within the
								// same session, or a different session that is the transfer's last
								// one arrived.
								int sessionCount = dbStats.getSessionCount();
								
 								// A different session adds one to the count, plus one for each
 								// contributor ahead of the stored bytes that is not the stored
 								// session. Example: stored count 1, one such contributor, gives 3.
 								if (!stats.getSessionUUID().equals(dbStats.getSessionUUID()))
  								{
  									//and we have bigger values in DB (i.e. session registered), we have a new session/row  
									sessionCount++;
									//If there were contributors on the server side, we need to add up
									if (stats.getContributors() != null)
									{
										for (FileTransferStats contributor : stats.getContributors()) 
										if ((contributor.getBytesWritten() > dbStats.getBytesWritten()) &&
											(!contributor.getSessionUUID().equals(dbStats.getSessionUUID())))
											sessionCount++;
									}
								}
								
					        	// One number marks this modification.
					        	stats.setSeqnoModified(nextSequence++);
					        	stats.setSessionCount(sessionCount);
					        	
					        	//keep previous path info
					        	if (stats.getClientPath() == null)
					        		stats.setClientPath(dbStats.getClientPath());
					        	else
					        		stats.setServerPath(dbStats.getServerPath());
					        	
					            // Paths are completed before the write: a missing client path is
					            // taken from the database, otherwise the stored server path is
					            // kept.
					            fileTransferStatsDb.update(stats, p_OpStats);
					        }
					        else
					        {
					        	//if path info (and no stats in the incoming stats) needs to be added, just update path info, but nothing else.
					        	if (((dbStats.getClientPath() == null) && (stats.getClientPath() != null)) ||
					        		((dbStats.getServerPath() == null) && (stats.getServerPath() != null)))
					        	{
					        		//keep the path already stored in the DB
					        		if (dbStats.getClientPath() != null) 
					        			stats.setClientPath(dbStats.getClientPath());
					        		else
					        			stats.setServerPath(dbStats.getServerPath());
					        		
					        		// Only path info is new: one number, and only the paths are
					        		// written.
					        		stats.setSeqnoModified(nextSequence++);
					        		fileTransferStatsDb.updatePathInfo(stats, p_OpStats);					        		
					        	}
					        	else
					        	{
					        		//if state info in incoming stats is newer, but session is the same, update bytes processed,
					        		//else, discard incoming session stats (from an older session, but on the same node, 
					        		//which were sent after the node created es newer session)                        
						        	if (stats.getSessionUUID().equals(dbStats.getSessionUUID()) && (stats.getBytesProcessed() != dbStats.getBytesProcessed()))
						        	{ 
						        		// Same session with a different bytes-processed value:
						        		// only that value is written; stats from a different,
						        		// older session are dropped.
						        		stats.setSeqnoModified(nextSequence++);
						        		fileTransferStatsDb.updateBytesProcessed(stats, p_OpStats);
						        	}
					        	}
					        }
					    }
					}
				}
				
				// The counter row is written only when at least one number was taken, keeping the
				// locked counter equal to the next free value.
				if (dbSequence != nextSequence)
				{
					IteratorSequenceDb.update(tx, nextSequence);
				} 
				// Non-final: the node stays locked by this collector and only its keep-alive and
				// iteration token move forward.
				res = pollCompleted(tx, p_Node, false);

				tx.commit();
			}
			catch (SQLException ex)
			{
				// Any failure, SQL or not, rolls back the whole batch, including the sequence
				// counter.
				tx.rollback(ex);
			}
			catch (Exception ex)
			{
				// Any other exception, for example from the aggregation code, is handed to
				// rollback as well.
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		return res;
    }

	/**
	 * All poll configurations, or null when there are none.
	 */
	@Override
	public TargetNodeConfig[] getTargetNodeConfig()
	{
		// No filter and no binds.
		return retrieveTargetNodeConfig(null, null, null, false);
	}
	
	/**
	 * Returns the first matching poll configuration or null; access-key lookups also match the
	 * user name, while other user types match host name and type only.
	 */
	@Override
	public TargetNodeConfig getTargetNodeConfig(String p_HostName, String p_User, SolrafenNode.UserType p_UserType) throws PersistenceException
	{
		//we may have added an acccess key for the same user and host name before and then later deleted it, resulting in 2 entries in the db
		//ignore the deleted ones
		TargetNodeConfig[] conf = retrieveTargetNodeConfig("where host_name=? and user_type='"+JdbcHelper.fromEnum(p_UserType)+"'"+
				   (p_UserType == SolrafenNode.UserType.ACCESS_KEY ? " and IFNULL(user_name, '')=?" : ""), p_HostName, (p_UserType == SolrafenNode.UserType.ACCESS_KEY ? p_User : null), false);
		// Both an empty result and a null from retrieveTargetNodeConfig give null.
		return ((conf == null) || (conf.length == 0)) ? null : conf[0]; 
	}
	
	/**
	 * One configuration per host and user name pair, used to discover nodes.
	 */
	@Override
	public TargetNodeConfig[] getTargetNodesForDiscovery() throws PersistenceException
	{
		// Grouped query; no binds.
		return retrieveTargetNodeConfig(null, null, null, true);
	}
	
	/**
	 * Loads poll configurations and decrypts passwords; p_HostName and p_User bind in that order
	 * to the where clause's placeholders when not null. Returns null for an empty result or a
	 * password that cannot be decrypted.
	 */
	protected TargetNodeConfig[] retrieveTargetNodeConfig(String p_WhereClause, String p_HostName, String p_User, boolean p_FirstByGroup)
	{
		// Filled across attempts; nothing clears it between them.
		ArrayList<TargetNodeConfig> res = new ArrayList<>();
		
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try 
			{
				//build query
				String query;
				
				// For each host_name and user_name pair the row with the smallest id is joined
				// back to get its columns.
				if (p_FirstByGroup)
				{
					//Rules: one node per (intersection of host_name, user_name),
					//And we always select the one with the smallest id. 
					query = "select snpc.id, snpc.ref_uuid, snpc.host_name, snpc."+
							"user_name, snpc.encrypted_password, snpc.port, snpc.use_https, snpc."+
							"user_type, snpc.node_type"+
							" from (select host_name, user_name, MIN(id) as minid from "+
							"sc_nodes_poll_config group by host_name, user_name) as minbygroup" +
							" inner join sc_nodes_poll_config as snpc on minbygroup.minid = snpc.id";
				}
				else 
					query = "select id, "+
						"ref_uuid, "+
						"host_name, "+
						"user_name, "+
						"encrypted_password, "+
						"port, "+
						"use_https, "+
						"user_type, "+
						"node_type"+
						" from sc_nodes_poll_config"+(p_WhereClause == null ? "" : " "+p_WhereClause);
				
				// Placeholders exist only in p_WhereClause; the grouped query has none.
				PreparedStatement stmt = tx.prepareStatement(query);
				
				//set where params
				int pos = 0;
				// Binding starts at 1 and skips null arguments, so a null host name moves the user
				// to position 1.
				if (p_HostName != null)
				{
					stmt.setString(++pos, p_HostName);
				}
				if (p_User != null)
				{
					stmt.setString(++pos, p_User);
				}

				// The result set and statement are left open here and end with the transaction.
				ResultSet rs = stmt.executeQuery();

				while (rs.next())
				{
					int idx = 1;
					TargetNodeConfig config = new TargetNodeConfig();
					config.setId(rs.getLong(idx++));
					config.setRefUuid(rs.getString(idx++));
					config.setHostName(rs.getString(idx++));
					config.setUser(rs.getString(idx++));
					config.setEncryptedPassword(rs.getString(idx++));
					config.setPort(rs.getInt(idx++));
					// use_https is stored as an integer; only 1 means enabled.
					config.setHttpsEnabled(rs.getInt(idx++) == 1);
					config.setUserType(JdbcHelper.toEnum(SolrafenNode.UserType.class, rs.getString(idx++)));
					config.setNodeType(JdbcHelper.toEnum(SolrafenNode.NodeType.class, rs.getString(idx++)));
					
					// Rows without a user keep no password.
					if (config.getUser() != null)
					{
						// With encryption on, the stored value is decrypted; otherwise it is used
						// as is.
						if (m_Config.isPasswordEncryptionEnabled())
						{
							try
							{
							    config.setPassword(m_PasswordManager.decrypt(config.getEncryptedPassword()));
							}
							catch (Exception ex)
							{
								LogHelper.warn(LOG, "Cannot decrypt password ["+config.getEncryptedPassword()+"]", ex);
								// One undecryptable password makes the whole call return null, not
								// a partial array.
								return null;
							}
						}
						else
						{
						    // Encryption off: the column holds the clear password.
						    config.setPassword(config.getEncryptedPassword());
						}
					}
					res.add(config);
				}
				tx.commit();
			} 
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		// An empty list becomes null, not an empty array.
		return res.isEmpty() ? null : res.toArray(new TargetNodeConfig[res.size()]);
	}

	/**
	 * Deletes statistics that stopped more than p_MinAge ago, then the sessions, transfers and
	 * files left without a parent; returns the total rows deleted.
	 */
	@Override
	public int purgeStats(long p_MinAge)
	{
		// A negative age would place the cutoff in the future.
		if (p_MinAge < 0)
		{
			throw new IllegalArgumentException("Cannot purge statistics - min age ["+p_MinAge+"] smaller than 0");
		}
		
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try 
			{
				// The order matters: sessions and transfers are removed only after their
				// fasp_stats rows, and files only after their transfers.
				Statement stmt = tx.createStatement();
				int total = 0;

				//delete all entries in fasp_stats table that were stopped earlier than now-p_MinAge ago
				int count = stmt.executeUpdate("delete from fasp_stats where stopped_at < "+MySqlHelper.dateSub(NOW, p_MinAge));
				// The cutoff is the server's now() minus p_MinAge, built by MySqlHelper.dateSub.
				if (count > 0)
				{
					LOG.info("Deleted ["+count+"] rows from "+DbTables.FASP_STATS);
				}					
				total += count;
				
				//delete all entries in fasp_sessions which are not referenced in stats
				count = stmt.executeUpdate("delete s from fasp_sessions"+
						" s where NOT EXISTS("+
						"select * from fasp_stats"+
						" stats where s.stats_id = stats.id)");
				// Sessions whose stats_id has no fasp_stats row any more.
				if (count > 0)
				{
					LOG.info("Deleted ["+count+"] rows from "+DbTables.FASP_SESSIONS);
				}					
				total += count;

				//delete all entries in fasp_transfers table which are not referenced in stats
				count = stmt.executeUpdate("delete t from fasp_transfers"+
						" t where NOT EXISTS("+
						"select * from fasp_stats"+
						" stats where t.stats_id = stats.id)");
				// Transfers whose stats row was removed.
				if (count > 0)
				{
					LOG.info("Deleted ["+count+"] rows from "+DbTables.FASP_TRANSFERS);
				}					
				total += count;
				
				//delete all entries in fasp_files table which are not referenced in fasp_transfers
				count = stmt.executeUpdate("delete f from fasp_files"+
						" f where NOT EXISTS("+
						"select * from fasp_transfers"+
						" t where f.transfer_id = t.transfer_id)");
				// Files whose transfer row no longer exists, including those removed just above.
				if (count > 0)
				{
					LOG.info("Deleted ["+count+"] rows from "+DbTables.FASP_FILES);
				}					
				total += count;
				
				tx.commit();
				
				// Returns after commit, so the count covers committed deletes only.
				return total;
			} 
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		// Reached only when no attempt committed.
		return 0;
	}
	
	/**
	 * Stores a node API configuration keyed by ref_uuid, updating an existing row or inserting a
	 * new one, then disables nodes no longer covered by any configuration.
	 */
	@Override
	public void addNodeApiConfig(NodeApiConfig p_Node) throws IllegalArgumentException
	{
		LOG.debug("Adding node api configuration ["+p_Node+"]");
		// Throws IllegalArgumentException before any database work, and may replace a clear
		// password by its encrypted form.
		validatePassword(p_Node);
		
		PrepStatementHelper update = null;
		PrepStatementHelper insert = null;

		// Both statements are closed in the finally block of each attempt.
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				//try to update, assuming it already exists
				update = JdbcHelper.prepare(tx, JdbcHelper.createUpdateQuery(
						"sc_nodes_poll_config",
						new String[] {NOW, NOW},
						"created_at",
						"updated_at",
						"host_name",
						"user_name",
						"encrypted_password",
						"port",
						"use_https",
						"node_type") +
									" where ref_uuid=?");

				// The binds start with host_name, so the two leading columns take the given NOW
				// expressions; ref_uuid binds last for the where clause.
				update.setVarchar(p_Node.getHostName()).
					setVarchar(p_Node.getUser()).
					setVarchar(p_Node.getEncryptedPassword()).
					setInt(p_Node.getPort()).
					setInt(p_Node.isHttpsEnabled() ? 1 : 0).
					setVarchar(p_Node.getNodeType().name()).
					setVarchar(p_Node.getRefUuid());

				// Update first: an existing row with this ref_uuid is simply overwritten.
				int count = update.executeUpdate();
				
				// Exactly one row means the config existed.
				if (count == 1)
				{
					LOG.debug("Node API config updated.");
				}
				else
				{
					//node does not yet exist, insert
					LOG.debug("Config is new, update count ["+count+"]. Inserting new entry.");

					try
					{
						// Insert path, with ref_uuid bound first because the column list starts
						// with it.
						insert = JdbcHelper.prepare(tx, JdbcHelper.createInsertQuery(
								"sc_nodes_poll_config",
								new String[] {NOW, NOW},
								"created_at",
								"updated_at",
								"ref_uuid",
								"host_name",
								"user_name",
								"encrypted_password",
								"port",
								"use_https",
								"node_type"));

						// The user type is not written here; updateUserType sets it separately.
						count = insert.
							setVarchar(p_Node.getRefUuid()).
							setVarchar(p_Node.getHostName()).
							setVarchar(p_Node.getUser()).
							setVarchar(p_Node.getEncryptedPassword()).
							setInt(p_Node.getPort()).
							setInt(p_Node.isHttpsEnabled() ? 1 : 0).
							setVarchar(p_Node.getNodeType().name()).
							executeUpdate();

						// PersistenceException is not caught by the SQLException handler, so it
						// leaves this method directly.
						if (count != 1)
						{
							throw new PersistenceException(new SQLException("Failed to insert node API config ["+p_Node+"]: update count ["+count+"]"));
						}
					}
					catch (SQLIntegrityConstraintViolationException ex)
					{
						// Lets MySqlHelper inspect the constraint error before the update is
						// retried.
						MySqlHelper.filterDuplicateKeyError(ex);
						
						//another thread inserted before we were able to insert
						count = update.executeUpdate();
						// A second miss is only logged.
						if (count != 1)
						{
							LOG.debug("Config is new, update count ["+count+"]. Inserting new entry.");
						}
					}
				}

				//set affected nodes to disabled
				disableUnreferencedNodes(tx.createStatement());
				
				// Config change and node disabling commit together.
				tx.commit();
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				// Null statements are passed too, since the insert is prepared only on the insert
				// path.
				JdbcHelper.close(update);
				JdbcHelper.close(insert);
				tx.close();
			}
		}
	}

	/**
	 * Sets the user type of the config with this ref_uuid, then disables nodes the changed config
	 * no longer covers.
	 */
	@Override
	public void updateUserType(NodeApiConfig p_Node)
	{
		LOG.debug("Updating UserType of node api configuration ["+p_Node+"]");
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				// Binds: user type as enum text, then ref_uuid.
				PreparedStatement stmt = tx.prepareStatement("update sc_nodes_poll_config set "+
					"user_type = ? "+"where ref_uuid = ?");

				stmt.setString(1, JdbcHelper.fromEnum(p_Node.getUserType()));
				stmt.setString(2, p_Node.getRefUuid());

				// Zero rows is only logged.
				int count = stmt.executeUpdate();

				LOG.debug("Updated ["+count+"] node from "+DbTables.SC_NODES_POLL_CONFIG+".");

				// Disabling runs inside the same transaction.
				disableUnreferencedNodes(stmt);
				tx.commit();
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
	}

	/**
	 * Makes sure a usable encrypted password is present: an encrypted one must decrypt, a clear
	 * one is encrypted when allowed, and a user without any password is refused.
	 */
	protected void validatePassword(NodeApiConfig p_Node) throws IllegalArgumentException
	{
		// With encryption off, an encrypted value is not checked here and the clear-password
		// branch is tried.
		if ((p_Node.getEncryptedPassword() != null) && m_Config.isPasswordEncryptionEnabled())
		{
			//check that we can decrypt
			try
			{
				// The decrypted value is discarded; only the check matters.
				m_PasswordManager.decrypt(p_Node.getEncryptedPassword());
			}
			catch (Exception ex) {
				LOG.warn("Cannot add node api config ["+p_Node+"] - invalid encryption of password: "+ex);
				throw new IllegalArgumentException("Invalid password encryption", ex);
			}
		}
		else if (p_Node.getPassword() != null)
		{
			// Clear passwords must be allowed in the configuration.
			if (!m_Config.isClearPasswordInConfigApiAllowed())
			{
				throw new IllegalArgumentException("Un-encrypted passwords not allowed");
			}

			LOG.warn("Accepting non-encrypted password.");
			//encrypt clear text password
			try
			{
				// The node keeps the encrypted form, which is what addNodeApiConfig stores.
				p_Node.setEncryptedPassword(m_PasswordManager.encrypt(p_Node.getPassword()));
			}
			catch (Exception ex)
			{
				LogHelper.warn(LOG, "Cannot add node api config ["+p_Node+"] - cannot encrypt password", ex);
				throw new IllegalArgumentException("Invalid encryption of password", ex);
			}
		}
		else if (p_Node.getUser() != null)
		{
			// No password of any kind is accepted only for configs without a user.
			throw new IllegalArgumentException("No password specified");
		}
	}

	/**
	 * Deletes all configs for the host, then disables their nodes.
	 */
	@Override
	public void removeNodeApiConfigByHostName(String p_HostName)
	{
		LOG.debug("Removing node api configuration for host ["+p_HostName+"]");
		// The clause holds exactly one placeholder, which removeNodeApiConfig binds.
		removeNodeApiConfig("where host_name = ?", p_HostName);
	}

	/**
	 * Deletes the config with this ref_uuid, then disables affected nodes.
	 */
	@Override
	public void removeNodeApiConfigByRefUuid(String p_RefUuid)
	{
		LOG.debug("Removing node api configuration for ref uuid ["+p_RefUuid+"]");
		removeNodeApiConfig(" where ref_uuid = ?", p_RefUuid);
	}

	/**
	 * Deletes the configs matched by a where clause holding exactly one placeholder, then disables
	 * nodes no longer referenced, in one transaction.
	 */
	protected void removeNodeApiConfig(String p_WhereClause, String p_HostNameOrRefUuid) throws PersistenceException
	{
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				// The clause is appended to the delete as given.
				PreparedStatement stmt = tx.prepareStatement("delete from sc_nodes_poll_config "+p_WhereClause);

				stmt.setString(1, p_HostNameOrRefUuid);

				int count = stmt.executeUpdate();

				LOG.debug("Deleted ["+count+"] nodes from "+DbTables.SC_NODES_POLL_CONFIG+".");

				// Runs after the delete so that nodes of the removed config are no longer
				// referenced.
				disableUnreferencedNodes(stmt);
				tx.commit();
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
	}

	/**
	 * Sets DISABLED and updated_at on every enabled node that no poll config covers, and sets its
	 * keep_alive_ts to 0, using the same matching rule as updateNodeStatus.
	 */
	protected void disableUnreferencedNodes(Statement p_Stmt) throws SQLException
	{
		//set affected nodes to disabled
		int count = p_Stmt.executeUpdate(
					"update fasp_nodes as fn, sc_nodes_poll_status as snps "+
					"set fn.node_status = '"+JdbcHelper.fromEnum(SolrafenNode.NodeStatus.DISABLED)+"', "+
					"snps.keep_alive_ts = 0, "+
					"fn.updated_at=now() "+
					"where not exists (select * from sc_nodes_poll_config pc where pc."+
					"host_name = fn.host_name and pc.user_type = fn."+
					"user_type and (fn.user_type = '"+
					JdbcHelper.fromEnum(SolrafenNode.UserType.NODED)+"' "+
					"or IFNULL(pc.user_name, '') = fn.user)) and "+
					"fn.node_status <> '"+JdbcHelper.fromEnum(SolrafenNode.NodeStatus.DISABLED)+"' and "+
					"fn.id = snps.id");

		// The count comes from a multi-table update, so it may include rows of both tables.
		LOG.debug("Deactivated ["+count+"] nodes in "+DbTables.FASP_NODES+" and "+DbTables.SC_NODES_POLL_STATUS+".");
	}

	/**
	 * Claims all PENDING commands and all LOCKED ones whose update time is missing or older than
	 * the queue keep-alive timeout; returns them in id order, or null when there are none.
	 */
	@Override
	public ApiCommand[] getNextApiCommands() throws PersistenceException
	{
		// Stays null when nothing is pending.
		ApiCommand[] result = null;

		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				// Rebuilt on each attempt, so a retry starts from empty lists.
				ArrayList<ApiCommand> commands = new ArrayList<>();
				ArrayList<Long> ids = new ArrayList<>();
				Statement stmt = tx.createStatement();
		
				//find all pending commands OR non-updated locked commands
				ResultSet rs = stmt.executeQuery("select id,"+
											 			"command,"+
											 			"removal"+
		    							" from api_commands"+
		    							" where status='"+JdbcHelper.fromEnum(ApiCommand.CommandStatus.PENDING)+"' or ("+
				    							  "status='"+JdbcHelper.fromEnum(ApiCommand.CommandStatus.LOCKED)+"' and ("+
				    							  "updated_at IS NULL or "+
				    							  "updated_at < "+
				    							  MySqlHelper.dateSub(NOW, m_Config.getApiQueueKeepAliveTimeout())+
		                                          "))"+
		    							" order by id for update");
				// Rows are selected "for update", so two collectors cannot claim the same command.
				while (rs.next())
				{
					int idx = 1;
					ApiCommand cmd = new ApiCommand();
					cmd.setId(rs.getLong(idx++));
					cmd.setCommand(rs.getString(idx++));
					// The removal strategy decides later whether the command row is kept or
					// deleted.
					cmd.setRemovalStrategy(JdbcHelper.toEnum(ApiCommand.RemovalStrategy.class, rs.getString(idx++)));
										 
					commands.add(cmd);
					ids.add(cmd.getId());
				}
				// Closed before the same Statement runs the lock update.
				rs.close();

				// With no ids, no update runs and the result stays null.
				if (!ids.isEmpty())
				{
					//lock
					int count = stmt.executeUpdate("update api_commands set "+
		    				"locked_by = '"+m_Config.getUUID()+"', "+
		    				"status = '"+JdbcHelper.fromEnum(ApiCommand.CommandStatus.LOCKED)+"', "+
		    				"updated_at = "+NOW+
		    			" where id "+JdbcHelper.in(ids));
					// Every selected command must be locked, or the attempt is rolled back.
					if (count != ids.size())
					{
						throw new SQLException("Couldn't lock all api commands: expected ["+ids.size()+"] actual ["+count+"]");
					}
					
					// Set only after the lock update succeeds.
					result = commands.toArray(new ApiCommand[commands.size()]);
				}
				
				tx.commit();
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		
		// null when nothing was claimed.
		return result;
	}

	/**
	 * Applies the command's removal strategy on success: NEVER keeps the row as COMPLETED with the
	 * result and no lock; ON_SUCCESS and ON_COMPLETION delete it.
	 */
	@Override
	public void apiCommandCompleted(ApiCommand p_ApiCommand, String p_Result) throws PersistenceException
	{
		// A strategy not listed in the switch does nothing.
		switch (p_ApiCommand.getRemovalStrategy())
		{
			// Kept rows store the result text and clear locked_by.
			case NEVER:
			{
				p_ApiCommand.setResult(p_Result);
			    p_ApiCommand.setStatus(ApiCommand.CommandStatus.COMPLETED);
			    p_ApiCommand.setLockedBy(null);
				updateApiCommand(p_ApiCommand);
				break;
			}
	
			// Both delete on success.
			case ON_SUCCESS:
			case ON_COMPLETION:
			{
				removeApiCommand(p_ApiCommand);
				break;
			}
		}
	}
	
	/**
	 * Applies the removal strategy on failure: NEVER and ON_SUCCESS keep the row as FAILED with
	 * the error text; ON_COMPLETION deletes it.
	 */
	@Override
	public void apiCommandFailed(ApiCommand p_ApiCommand, String p_ErrMsg)
	{
		switch (p_ApiCommand.getRemovalStrategy())
		{
			// ON_SUCCESS deletes only on success, so a failed command is kept.
			case NEVER:
			case ON_SUCCESS:
			{
				p_ApiCommand.setResult(p_ErrMsg);
			    p_ApiCommand.setStatus(ApiCommand.CommandStatus.FAILED);
			    p_ApiCommand.setLockedBy(null);
				updateApiCommand(p_ApiCommand);
				break;
			}
	
			// ON_COMPLETION deletes whatever the outcome.
			case ON_COMPLETION:
			{
				removeApiCommand(p_ApiCommand);
				break;
			}
		}
	}
	
	/**
	 * Writes result, status and lock owner of one command in its own transaction; exactly one row
	 * must change.
	 */
	private void updateApiCommand(ApiCommand p_ApiCommand)
	{
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				// updated_at is set to the server time, which also restarts the keep-alive window
				// checked in getNextApiCommands.
				PrepStatementHelper ps = JdbcHelper.prepare(tx,
						"update api_commands set "+
								"result=?, "+
								"status=?, "+
								"locked_by=?, "+
								"updated_at=now() "+
						"where id=?");
				
				ps.setVarchar(p_ApiCommand.getResult());
				ps.setVarchar(JdbcHelper.fromEnum(p_ApiCommand.getStatus()));
				ps.setVarchar(p_ApiCommand.getLockedBy());
				ps.setLong(p_ApiCommand.getId());
				
				int count = ps.executeUpdate();
				// Zero rows means the command is gone, and the attempt is rolled back.
				if (count != 1)
				{
					throw new SQLException("Couldn't update api command in DB: "+p_ApiCommand);
				}	
				
				tx.commit();	            	
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
	}
	
	/**
	 * Deletes one command by id in its own transaction; exactly one row must go.
	 */
	private void removeApiCommand(ApiCommand p_ApiCommand)
	{
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				PrepStatementHelper ps = JdbcHelper.prepare(tx,
						"delete from api_commands"+
						" where id=?");
				
				ps.setLong(p_ApiCommand.getId());
				
				int count = ps.executeUpdate();
				// A row already deleted counts as a failure.
				if (count != 1)
				{
					throw new SQLException("Couldn't remove api command from DB: "+p_ApiCommand);
				}	
				
				tx.commit();	            	
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
	}

	/**
	 * Turns transfers stuck in WILLRETRY into ERROR once their retry timeout and the safety
	 * interval have passed, skipping transfers whose server host still has an enabled node with a
	 * last good poll within the safety interval; returns the rows changed.
	 */
	@Override
	public int cleanUpTransfers(long p_SafetyInterval)
	{
		// A negative safety interval is treated as 0.
		if (p_SafetyInterval < 0)
		{
			p_SafetyInterval = 0;
		}
		
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				// Used only to lock and read the sequence counter.
				Statement stmt = tx.createStatement();
				// The safety interval is multiplied by 1000 for the micro-second date helpers, so
				// p_SafetyInterval is read in milliseconds; 5,000 becomes 5,000,000.
				ResultSet rs = JdbcHelper.prepare(tx,
						  "select t.transfer_id, a.id"+
				  		  " from fasp_transfers t, fasp_stats a where "+
				  		  "a.status=? and "+
				  		  MySqlHelper.dateAdd(
				  				  MySqlHelper.dateAddMicros("a.started_at", "a.elapsed_usec"),
		  				  		  "t.retry_timeout", "SECOND")+
		  				  		  "<"+MySqlHelper.dateSubMicros(NOW, "?")+" and "+
				  				  "a.id=t.stats_id and "+
				  				  "(t.server_host_name is null or "+
  				  				  "t.server_host_name not in ("+
						  				  "select n.host_name from fasp_nodes n where "+
						  						"n.node_status<>? and "+
						  						MySqlHelper.dateAddMicros("n.last_successful_poll", "?")+"<"+NOW+"))").
						  setEnum(SessionStatus.WILLRETRY).
						  setLong(p_SafetyInterval*1000).
						  setEnum(SolrafenNode.NodeStatus.DISABLED).
						  setLong(p_SafetyInterval*1000).
						  executeQuery();

				// Stats ids to time out, collected before any update.
				ArrayList<Long> ids = new ArrayList<>();
				while (rs.next())
				{
					String transferId = rs.getString(1);
					long statsId = rs.getLong(2);

					ids.add(statsId);

					LOG.info("Timing out transfer id ["+transferId+"] stats id ["+statsId+"]");
				}
				// Stays 0 when nothing has timed out.
				int count = 0;
				if (!ids.isEmpty())
				{
					// The counter is locked only when at least one row will be changed.
					long seq = IteratorSequenceDb.loadForUpdate(stmt);
					// err_code 50000 marks the timed-out session as failed, since 0 reads as
					// success.
					PrepStatementHelper ps = JdbcHelper.prepare(tx,
							"update fasp_stats set "+
									"seq_modified=?, "+
									"status=?, "+
									"err_code=50000, "+	//this does not really make sense, but it's better than 0 (which will translate to success)
									"err_desc='Retry session missing: timed out', "+
									"stopped_at=now(), "+
									"updated_at=now() "+
							"where id=?");
					// Each row gets the next sequence number, so three rows starting at 40 get 40,
					// 41 and 42 and the counter is then 43.
					for (Long id : ids)
					{
						ps.setLong(seq++);
						ps.setEnum(SessionStatus.ERROR);
						ps.setLong(id);
						count += ps.executeUpdate();
					}
					// Stores the next free number.
					IteratorSequenceDb.update(tx, seq);
				}
				tx.commit();
				
				// Returned after commit, so it counts committed rows only.
				return count;
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		
		// Reached only when no attempt committed.
		return 0;
	}

	/**
	 * Stores the public key the first time, and afterwards requires every caller to present the
	 * same key, so that all collectors sharing the database use one keystore.
	 */
	@Override
	public void storeOrVerifyPublicKey(String p_PublicKey) throws PersistenceException, IllegalStateException
	{
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				//try inserting or updating
				String stored = loadConfigValue(tx, ConfigProps.DB_PROP_PUBLIC_KEY, true);
				// The value is read "for update", so a concurrent first store waits on the lock.
				if (stored != null)
				{
					// A different key throws IllegalStateException, which the SQLException handler
					// does not catch.
					if (!p_PublicKey.equals(stored))
					{
						throw new IllegalStateException("Public key ["+p_PublicKey+"] does not match stored key ["+stored+"]! "+
								"If you run multiple instances of stats-collector against the same database, ensure that they have an identical keystore ("+
								m_ApplicationPaths.getKeystorePath()+"). "+
								"To re-generate cryptograhpic keys, run 'stats-collector-admin --regenerate-keys'.");
					}
					//the key is simply there and it's correct
					return;
				}

				// No key stored yet: the given key is written.
				saveConfigValue(tx, ConfigProps.DB_PROP_PUBLIC_KEY, p_PublicKey);

				tx.commit();
			} 
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
	}
	
	/**
	 * Overwrites the stored public key without comparing, for regenerated keys.
	 */
	@Override
	public void replacePublicKey(String p_PublicKey) throws PersistenceException, IllegalStateException
	{
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				//try inserting or updating
				saveConfigValue(tx, ConfigProps.DB_PROP_PUBLIC_KEY, p_PublicKey);
				// Insert or update has already happened in saveConfigValue.
				tx.commit();
			} 
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
	}

	
	/**
	 * Upserts one row of the configuration table inside the caller's transaction: update first,
	 * insert when no row changed, and update again when the insert hits a duplicate key.
	 */
	protected void saveConfigValue(DbTx p_Tx, String p_Name, String p_Value) throws SQLException
	{
		PrepStatementHelper insert = null;
		PrepStatementHelper update = null;

		int count = 0;

		try
		{
			// Binds: value first, then name, in SQL order.
			update = JdbcHelper.prepare(p_Tx, "update configuration set value=? where name=?");
			update.setVarchar(p_Value);
			update.setVarchar(p_Name);
			count = update.executeUpdate();
			// Exactly one row means the name already existed.
			if (count == 1)
			{
				LOG.debug("Updated configuration ["+p_Name+"]=["+p_Value+"]");
			}
			else
			{
				//does not yet exist, insert
				insert = JdbcHelper.prepare(p_Tx, "insert into configuration (name, value) values (?, ?)");
				// Binds: name, then value, in the insert's column order.
				insert.setVarchar(p_Name);
				insert.setVarchar(p_Value);
				try
				{
					insert.executeUpdate();
					LOG.debug("Inserted configuration ["+p_Name+"]=["+p_Value+"]");
				}
				catch (SQLException ex)
				{
					// Lets MySqlHelper inspect the failure before the update is repeated.
					MySqlHelper.filterDuplicateKeyError(ex);

					//another thread inserted before we were able to insert
					count = update.executeUpdate();
					// The row must exist after a duplicate-key error, so a miss here throws.
					if (count != 1)
					{
						throw new SQLException("Couldn't update config ["+p_Name+"="+p_Value+"] in DB: update count ["+count+"]");
					}
					LOG.debug("Updated configuration ["+p_Name+"]=["+p_Value+"]");
				}
			}
		}
		finally
		{
			JdbcHelper.close(insert);
			JdbcHelper.close(update);
		}
	}

	/**
	 * Returns the configuration value for p_Name, or null when no row exists; p_ForUpdate locks
	 * the row until the caller's transaction ends.
	 */
	protected String loadConfigValue(DbTx p_Tx, String p_Name, boolean p_ForUpdate) throws SQLException
	{
		// Appending "for update" makes concurrent callers with the same flag wait on each other.
		PreparedStatement stmt = p_Tx.prepareStatement("select value from configuration where name=?"+(p_ForUpdate ? " for update" : ""));
		try
		{
			stmt.setString(1, p_Name);
			ResultSet rs = stmt.executeQuery();
			// A missing row and a null value both give null.
			String stored = rs.next() ? rs.getString(1) : null;
			rs.close();
			stmt.close();
			return stored;
		}
		finally
		{
			JdbcHelper.close(stmt);
		}
	}
	
	//============ TestExtensions ==============
	@Override
	public Datastore.TestExtensions getTestExtensions()
	{
		// Exposes the one instance built in the constructor.
		return m_TestExtensions;
	}
	
	/**
	 * Loads one node by host IP; access-key nodes match on user name, others on user type. Throws
	 * SQLException when no row matches, and returns the first match otherwise.
	 */
	protected SolrafenNode loadNode(DbTx p_Tx, String p_HostIp, String p_User, SolrafenNode.UserType p_UserType) throws SQLException
	{
        // The user is bound only for access keys, matching the one extra placeholder.
        List<SolrafenNode> nodes = loadNodes(p_Tx,
                							"where node.host_ip=? and "+
                								  (p_UserType == SolrafenNode.UserType.ACCESS_KEY ? "node.user = ?" :
                									  									"node.user_type = '"+JdbcHelper.fromEnum(p_UserType)+"'"),
                							p_HostIp, (p_UserType == SolrafenNode.UserType.ACCESS_KEY ? p_User : null));
        
        // Callers such as createNode rely on this exception to detect a missing node.
        if (nodes.isEmpty())
        {
            throw new SQLException("Node ["+p_HostIp+"] user ["+p_User+"] not found!");
        }
        return nodes.get(0);
	}

	/**
	 * Like loadNode, but keyed by host name, as used for GEN4_CLUSTER nodes.
	 */
	protected SolrafenNode loadNodeByHostName(DbTx p_Tx, String p_HostName,
			String p_User, SolrafenNode.UserType p_UserType) throws SQLException
	{
        // The user is bound only for access keys.
        List<SolrafenNode> nodes = loadNodes(p_Tx,
                							"where node.host_name=? and "+
                								  (p_UserType == SolrafenNode.UserType.ACCESS_KEY ? "node.user = ?" :
                									  									"node.user_type = '"+JdbcHelper.fromEnum(p_UserType)+"'"),
                							p_HostName, (p_UserType == SolrafenNode.UserType.ACCESS_KEY ? p_User : null));
        
        if (nodes.isEmpty())
        {
            throw new SQLException("Node ["+p_HostName+"] user ["+p_User+"] not found!");
        }
        return nodes.get(0);
	}
	
	/**
	 * Joins node rows with their poll status by id and maps each row to a SolrafenNode; p_HostIp
	 * and p_User bind in that order when not null.
	 */
	protected List<SolrafenNode> loadNodes(DbTx p_Tx, String p_WhereClause, String p_HostIp, String p_User) throws SQLException
	{
		ResultSet rs = null;
		PreparedStatement stmt = null;
		
		try
		{
			// The column order here must match the index order of the getters below.
			String sql = "select node.id, "+
							   "node.created_at, "+
							   "node.updated_at, "+
							   "node.host_ip, "+
							   "node.host_name, "+
							   "node.user,"+
							   "node.user_type,"+
							   "node.node_id, "+
							   "node.cluster_id, "+
							   "node.reported_host_name, "+
							   "node.active_sessions, "+
							   "node.reported_os, "+
							   "node.reported_os_version, "+
							   "node.reported_at, "+
							   "node.node_status, "+
							   "node.last_successful_poll, "+
							   "node.err_desc, "+
							   "node.node_type, "+
							   "ps.poll_status, "+
							   "ps.locked_by, "+
							   "ps.iteration_token, "+
							   "ps.last_poll_ts, "+
							   "ps.keep_alive_ts"+
					 	" from fasp_nodes as node, "+
					 		"sc_nodes_poll_status as ps "+
		                (p_WhereClause != null ? p_WhereClause + " and" : "where")+
		                " node.id=ps.id";
	
			// Prepared from the caller's clause, with the join condition always appended.
			stmt = p_Tx.prepareStatement(sql);
			
			//set where params
			int pos = 0;
			// Bind positions shift when p_HostIp is null, so the user then binds at position 1.
			if (p_HostIp != null)
			{
				stmt.setString(++pos, p_HostIp);
			}
			
			if (p_User != null)
			{
				stmt.setString(++pos, p_User);
			}

			rs = stmt.executeQuery();

			ArrayList<SolrafenNode> res = new ArrayList<>();
			// An empty list means no match; this method itself does not throw for it.
			while (rs.next())
			{
				int idx = 1;
				SolrafenNode node = new SolrafenNode();
				node.setID(rs.getLong(idx++));			                
				node.setCreatedAt(rs.getTimestamp(idx++));
				node.setUpdatedAt(rs.getTimestamp(idx++));
				node.setHostAddress(rs.getString(idx++));
				node.setHostName(rs.getString(idx++));
				node.setUser(rs.getString(idx++));
				node.setUserType(JdbcHelper.toEnum(SolrafenNode.UserType.class, rs.getString(idx++)));
				node.setUUID(rs.getString(idx++));
				node.setClusterId(rs.getString(idx++));
				node.setReportedHostname(rs.getString(idx++));
				// Read through JdbcHelper.getInteger, unlike the other columns, since
				// active_sessions is a nullable integer.
				node.setReportedActiveSessions(JdbcHelper.getInteger(rs, idx++));
				node.setReportedOs(rs.getString(idx++));
				node.setReportedOsVersion(rs.getString(idx++));
				node.setReportedAt(rs.getTimestamp(idx++));
				node.setNodeStatus(JdbcHelper.toEnum(SolrafenNode.NodeStatus.class, rs.getString(idx++)));
				// last_successful_poll is converted from a timestamp to milliseconds.
				node.setLastSuccessfulPollTs(JdbcHelper.toMillis(rs.getTimestamp(idx++)));
				node.setErrorDescription(rs.getString(idx++));
				node.setNodeType(JdbcHelper.toEnum(SolrafenNode.NodeType.class, rs.getString(idx++)));
				node.setPollStatus(JdbcHelper.toEnum(SolrafenNode.PollStatus.class, rs.getString(idx++)));
				node.setOwnerUUID(rs.getString(idx++));
				node.setSessionIterationToken(rs.getString(idx++));
				// Poll timestamps are server-clock milliseconds from currentTs().
				node.setLastPollTs(rs.getLong(idx++));	//local ts
				node.setKeepAliveTs(rs.getLong(idx++));	//local ts
				res.add(node);
			}

			return res;
		}
		finally
		{
			JdbcHelper.close(stmt, rs);
		}
	}
	
	/**
	 * Saves a single node through saveNodes; true means a new row was inserted.
	 */
	protected boolean saveNode(DbTx p_Tx, SolrafenNode p_Node, boolean p_NodeInfoOnly, boolean p_ForceNodeStatus) throws SQLException
	{
		ArrayList<SolrafenNode> nodes = new ArrayList<>();
		nodes.add(p_Node);
		// Wraps the node in a one-element list.
		return saveNodes(p_Tx, nodes, p_NodeInfoOnly, p_ForceNodeStatus) > 0;
	}
	
	/**
	 * Inserts missing nodes, then updates each node's info (and, unless p_NodeInfoOnly, its active
	 * sessions and poll status), applies its status, and resets the iteration token when the
	 * node's UUID or type changed. Returns how many rows were inserted.
	 */
	protected int saveNodes(DbTx p_Tx, List<SolrafenNode> p_Nodes, boolean p_NodeInfoOnly, boolean p_ForceNodeStatus) throws SQLException
	{
		//insert new nodes
		int insertedCount = insertNodesIfNeeded(p_Tx, p_Nodes);

		//update nodes
		// by host ip and user (access key)
		// by host ip and user type
		// by host name and user (cluster)
		PrepStatementHelper[] psNodes = { JdbcHelper.prepare(p_Tx,
                								"update fasp_nodes set "+
                										"updated_at=now(), "+
                										"host_name=?, "+
                										"node_id=?, "+
                										"cluster_id=?, "+
                	                                    "reported_host_name=?, "+
                		                                "reported_os=?, "+
                		                                "reported_os_version=?, "+
                		                                "reported_at=?, "+
                		                                "err_desc=?, "+
                		                                "node_type=?"+
                		                                (p_NodeInfoOnly ? "" : ", active_sessions=?")+ " "+
                									"where host_ip = ? and user = ?"),
                						JdbcHelper.prepare(p_Tx,
                								"update fasp_nodes set "+
        										"updated_at=now(), "+
        										"host_name=?, "+
        										"node_id=?, "+
        										"cluster_id=?, "+
        	                                    "reported_host_name=?, "+
                		                        "reported_os=?, "+
                		                        "reported_os_version=?, "+
                		                        "reported_at=?, "+
                		                        "err_desc=?, "+
                		                        "node_type=?, "+
                	                            "user=?"+
                	                            (p_NodeInfoOnly ? "" : ", active_sessions=?")+ " "+
                									"where host_ip = ? and user_type = ?"),
                						JdbcHelper.prepare(p_Tx,
                								"update fasp_nodes set "+
        										"updated_at=now(), "+
        										"host_name=?, "+
        										"node_id=?, "+
        										"cluster_id=?, "+
        	                                    "reported_host_name=?, "+
                		                        "reported_os=?, "+
                		                        "reported_os_version=?, "+
                		                        "reported_at=?, "+
                		                        "err_desc=?, "+
                		                        "node_type=?"+
                		                        (p_NodeInfoOnly ? "" : ", active_sessions=?")+ " "+
                									"where host_name = ? and user = ?")
								
                						};
		
		// Prepared only when poll status is written as well.
		PrepStatementHelper updatePollStatus = p_NodeInfoOnly ? null 
				: JdbcHelper.prepare(p_Tx,
                		"update sc_nodes_poll_status set "+
                				"poll_status=?, "+
                				"locked_by=?, "+
                				"iteration_token=?, "+
                				"last_poll_ts=?, "+
                				"keep_alive_ts=? "+
                		"where id=?");
		try
		{
			// Each node is loaded after the insert step, so loadNode finds the row even when it
			// was just created.
			for (SolrafenNode node : p_Nodes)
			{
				SolrafenNode existing = null;
				// Statement 0 (host IP and user) for access keys, 1 (host IP and user type) for
				// other types, and 2 (host name and user) for GEN4_CLUSTER.
				int pos = (node.getUserType() == SolrafenNode.UserType.ACCESS_KEY ? 0 : 1);
				
				boolean clusterMode = false;
				
				// Clusters are keyed by host name, so the previous row is looked up that way.
				if (node.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER)
				{
					pos = 2;
					clusterMode = true;
					// Throws when the node is not found by host name.
					existing = loadNodeByHostName(p_Tx, node.getHostName(), node.getUser(), node.getUserType());
				}
				else existing = loadNode(p_Tx, node.getHostAddress(), node.getUser(), node.getUserType());
				
				// fillNode binds in the order the chosen statement expects.
				fillNode(psNodes[pos], node, p_NodeInfoOnly, clusterMode);
				int count = psNodes[pos].executeUpdate();
				// Exactly one row must change, or the attempt is rolled back.
				if (count != 1)
				{
					throw new SQLException("Could not insert/update node ["+node+"]: update count ["+count+"] pos["+pos+"]");
				}
				// p_ForceNodeStatus decides whether nodes without poll config get their status
				// written.
				updateNodeStatus(p_Tx, node, p_ForceNodeStatus);
				// Poll status is written only when the statement was prepared.
				if (!p_NodeInfoOnly)
				{
					fillPollStatus(updatePollStatus, node);
					updatePollStatus.executeUpdate();
				}
				
                // A changed UUID on a non-cluster node starts session iteration from scratch.
                if (node.getNodeType() != SolrafenNode.NodeType.GEN4_CLUSTER && !ObjectHelper.equals(node.getUUID(), existing.getUUID()))
				{
					LOG.warn("Node UUID has changed from ["+existing.getUUID()+"] to ["+node.getUUID()+"]! Resetting iteration token");
					resetIterationToken(p_Tx, existing.getID());
				}
				// A changed node type also resets the token; both checks compare against the row
				// read before the update.
				if (node.getNodeType() != existing.getNodeType())
				{
					LOG.warn("Node Type has changed from ["+existing.getNodeType()+"] to ["+node.getNodeType()+"]! Resetting iteration token");
					resetIterationToken(p_Tx, existing.getID());
				}
			}
		}
		finally
		{
			JdbcHelper.close(psNodes[0]);
			JdbcHelper.close(psNodes[1]);
			JdbcHelper.close(psNodes[2]);
			JdbcHelper.close(updatePollStatus);
		}
		
		return insertedCount;
	}

	/**
	 * Clears the stored iteration token of one poll status row; a miss is only logged.
	 */
	private void resetIterationToken(DbTx p_Tx, long nodeID) throws SQLException
	{
		PrepStatementHelper ps = JdbcHelper.prepare(p_Tx, "update sc_nodes_poll_status set "+
                "iteration_token=? "+
        		"where id=?");
		// The token is set to SQL NULL.
		ps.setVarchar((String)null);
		ps.setLong(nodeID);
		
		int count = ps.executeUpdate();
		
		JdbcHelper.close(ps);
		
		// The statement is already closed; only the count is checked.
		if (count != 1)
		{
			LOG.warn("Resetting iteration token failed - update count ["+count+"]");
		}
	}

	/**
	 * Inserts a fasp_nodes row and its poll status row for each node not yet present, locking the
	 * lookup rows "for update"; returns the number of node rows inserted.
	 */
	private int insertNodesIfNeeded(DbTx p_Tx, List<SolrafenNode> p_Nodes) throws SQLException
	{
		int insertedCount = 0;
		
		// Access-key nodes other than clusters are looked up by host IP and user.
		PrepStatementHelper selectWithUser = JdbcHelper.prepare(p_Tx, "select id from fasp_nodes where host_ip=? and user=? for update");
		// Access-key GEN4_CLUSTER nodes are looked up by host name and user.
		PrepStatementHelper selectWithUserHostName = JdbcHelper.prepare(p_Tx, "select id from fasp_nodes where host_name=? and user=? for update");
		// Nodes of other user types are looked up by host IP and user type.
		PrepStatementHelper selectWithUserType = JdbcHelper.prepare(p_Tx, "select id from fasp_nodes where host_ip=? and user_type=? for update");
		PrepStatementHelper insertNodes = null;
		PrepStatementHelper insertPollStatus = null;
		
		try
		{
			for (SolrafenNode node : p_Nodes)
			{
				ResultSet rs;
				
				// The lookup keys chosen here follow the same split as the update statements in
				// saveNodes.
				if (node.getUserType() == SolrafenNode.UserType.ACCESS_KEY)
				{
					if (node.getNodeType() == SolrafenNode.NodeType.GEN4_CLUSTER)
					{
						selectWithUserHostName.setVarchar(node.getHostName());
						selectWithUserHostName.setVarchar(node.getUser());
						rs = selectWithUserHostName.executeQuery();
					}
					else 
					{
						selectWithUser.setVarchar(node.getHostAddress());
						selectWithUser.setVarchar(node.getUser());
						rs = selectWithUser.executeQuery();
					}
				}
				else
				{
					selectWithUserType.setVarchar(node.getHostAddress());
					selectWithUserType.setVarchar(JdbcHelper.fromEnum(node.getUserType()));
					rs = selectWithUserType.executeQuery();
				}
				
				// An existing row skips the node; its result set is closed first.
				if (rs.next()) //node already exists
				{
					JdbcHelper.close(rs);
					continue;
				}
				
				// Insert statements are prepared only when some node is missing.
				if (insertNodes == null)
				{
					// The true flag asks for generated keys, which supply the new node's id.
					insertNodes = JdbcHelper.prepare(p_Tx,
							"insert into fasp_nodes ("+
									"created_at, "+
									"updated_at, "+
									"host_ip, "+
									"node_id, "+
									"cluster_id, "+
									"host_name, "+
									"user, "+
									"user_type, " +
									"node_type) "+
							"values (now(),now(),?,?,?,?,?,?, ?)", true);
					// Creates the matching poll status row with the same id, which all later joins
					// on node.id = ps.id need.
					insertPollStatus = JdbcHelper.prepare(p_Tx,
							"insert into sc_nodes_poll_status ("+
									"id) "+
							"values (?)");
				}

				try
				{
					insertNodes.setVarchar(node.getHostAddress());
					insertNodes.setVarbinary(node.getUUID());
					insertNodes.setVarbinary(node.getClusterId());
					insertNodes.setVarchar(node.getHostName());
					insertNodes.setVarchar(node.getUser());
					insertNodes.setVarchar(JdbcHelper.fromEnum(node.getUserType()));
					insertNodes.setVarchar(JdbcHelper.fromEnum(node.getNodeType()));
					// Binds follow the column list, starting with host_ip.
					insertedCount += insertNodes.executeUpdate();

					// Without a generated key no poll status row is written.
					ResultSet generatedKeys = insertNodes.getGeneratedKeys();
					if (generatedKeys.next()) 
					{
						long nodeID = generatedKeys.getLong(1); 
						node.setID(nodeID);

						// The node object keeps the new id for later steps.
						insertPollStatus.setLong(nodeID);
						insertPollStatus.executeUpdate();
					}
					JdbcHelper.close(generatedKeys);
				}
				catch (SQLIntegrityConstraintViolationException ignored)
				{
					// Hands the error to MySqlHelper and then moves on to the next node.
					MySqlHelper.filterDuplicateKeyError(ignored);
					//another thread inserted the node before we were able to insert
				}
			}
		}
		finally
		{
			JdbcHelper.close(selectWithUser);
			JdbcHelper.close(selectWithUserType);
			JdbcHelper.close(insertNodes);
			JdbcHelper.close(selectWithUserHostName);
			JdbcHelper.close(insertPollStatus);
		}
		
		return insertedCount;
	}

	/**
	 * Binds in SET order, then the WHERE pair. Non-access-key nodes bind the user once into SET
	 * and the user type into WHERE. Access-key nodes and clusters bind the user only into WHERE.
	 */
	protected void fillNode(PrepStatementHelper p_Stmt, SolrafenNode p_Node, boolean p_NodeInfoOnly, boolean clusterMode) throws SQLException
	{
		// Nine SET values come first, in the SQL order shared by all three statements.
		p_Stmt.setVarchar(p_Node.getHostName());
		p_Stmt.setVarbinary(p_Node.getUUID());
		p_Stmt.setVarbinary(p_Node.getClusterId());
		p_Stmt.setVarchar(p_Node.getReportedHostname());
		p_Stmt.setVarchar(p_Node.getReportedOs());
		p_Stmt.setVarchar(p_Node.getReportedOsVersion());
		p_Stmt.setTimestamp(JdbcHelper.toTimestamp(p_Node.getReportedAt()));
		p_Stmt.setVarchar(p_Node.getErrorDescription());
		p_Stmt.setVarchar(JdbcHelper.fromEnum(p_Node.getNodeType()));
		// Only statement 1 has a user=? in its SET, so only that case binds the user here.
		if (p_Node.getUserType() != SolrafenNode.UserType.ACCESS_KEY && !clusterMode)
		{
            p_Stmt.setVarchar(p_Node.getUser());
    	}
		// Statements have an active_sessions placeholder only when p_NodeInfoOnly is false.
		if (!p_NodeInfoOnly)
		{
			p_Stmt.setInt(p_Node.getReportedActiveSessions());
		}
		
		// WHERE: host name for clusters, host IP otherwise.
		if (clusterMode)
		{
			p_Stmt.setVarchar(p_Node.getHostName());
		}
		else p_Stmt.setVarchar(p_Node.getHostAddress());
		// Second WHERE value: the user for statements 0 and 2, the user type for statement 1.
		// Example: a NODED GEN3 node with info only binds 9 + 1 + 2 = 12 values.
		if (p_Node.getUserType() == SolrafenNode.UserType.ACCESS_KEY || clusterMode)
		{
            p_Stmt.setVarchar(p_Node.getUser());
    	}
		else p_Stmt.setVarchar(JdbcHelper.fromEnum(p_Node.getUserType()));
	}
	
	/**
	 * Binds the poll status update from the node object: status, lock owner, iteration token, last
	 * poll and keep-alive, then the id.
	 */
	protected void fillPollStatus(PrepStatementHelper p_Stmt, SolrafenNode p_Node) throws SQLException
	{
    	// Order must match the SET list of the updatePollStatus statement in saveNodes.
    	p_Stmt.setEnum(p_Node.getPollStatus());
    	p_Stmt.setVarbinary(p_Node.getOwnerUUID());
    	p_Stmt.setVarchar(p_Node.getSessionIterationToken());
    	p_Stmt.setLong(p_Node.getLastPollTs());
    	p_Stmt.setLong(p_Node.getKeepAliveTs());
    	
		// The node's id must already be set, by loading or by the insert step.
		p_Stmt.setLong(p_Node.getID());
	}

	/**
	 * Server-based milliseconds used for all poll, keep-alive and report timestamps.
	 */
	protected long currentTs()
	{
		// Reads the database-aligned clock, not the local clock.
		return m_ServerClock.currentTimeMillis();
	}

    /**
     * Reads the schema version from sc_version; 0 when the table has no row.
     */
    private long getSchemaVersion() throws PersistenceException
	{
		long res = 0;
		
		DbTx tx = getTransaction();
		while (tx.start())
		{
			try
			{
				Statement stmt = tx.createStatement();
				// Only the first row is read.
				ResultSet rs = stmt.executeQuery("SELECT schema_version FROM sc_version");
				if (rs.next())
				{
					res = rs.getLong(1);
				}
				JdbcHelper.close(rs);
				tx.commit();
			}
			catch (SQLException ex)
			{
				tx.rollback(ex);
			}
			finally
			{
				tx.close();
			}
		}
		return res;
	}

	//========= TEST EXTENSION IMPLEMENTATION ========
	private class TestExtensionsImpl implements Datastore.TestExtensions
    {
        /**
         * Creates a NODED test node with empty user for p_HostIp, after registering an API config
         * for it; throws PersistenceException when a node with that IP already exists.
         */
        @Override
        public SolrafenNode createNode(String p_UUID, String p_HostIp, int p_Port) throws PersistenceException
        {
            SolrafenNode node = null;
    		DbTx tx = getTransaction();
    		while (tx.start())
    		{
    			try 
    			{
    				//check if exists
    				loadNode(tx, p_HostIp, "", SolrafenNode.UserType.NODED);
    				// Reached only when loadNode found a node; when none is found, loadNode throws
    				// SQLException and the catch below creates one.
    				throw new PersistenceException("Node with IP ["+p_HostIp+"] already exists!");
    			}
    			catch (SQLException e)
    			{
		    		// The config calls run in their own transactions, separate from tx.
		    		try
		    		{
	        			//add node info
	        			NodeApiConfig nac = new NodeApiConfig(p_HostIp, p_Port);
	        			// A config with host and port only; with no user, validatePassword
	        			// requires no password.
	        			MySqlDatastoreImpl.this.addNodeApiConfig(nac);
	        			// Switches the config to NODED so the node saved below is covered by it.
	        			nac.setUserType(SolrafenNode.UserType.NODED);
	        			MySqlDatastoreImpl.this.updateUserType(nac);
	        			
	        			//add node
	        			node = new SolrafenNode();
	        			node.setHostAddress(p_HostIp);
	        			node.setHostName(p_HostIp);
	        			node.setUUID(p_UUID);
	        			// The node is saved as GEN3 with no user, so the lookups match it by host
	        			// IP and user type.
	        			node.setNodeType(SolrafenNode.NodeType.GEN3);
		        		node.setReportedAt(new Date(m_Clock.currentTimeMillis()));
	        			// Full save with poll status, status not forced.
	        			MySqlDatastoreImpl.this.saveNode(tx, node, false, false);
	        			
	        			//reload
	        			node = MySqlDatastoreImpl.this.loadNode(tx, p_HostIp, "", SolrafenNode.UserType.NODED);
		        		
		        		// Commits the node insert; the reloaded copy carries its id.
		        		tx.commit();
		    		}
		    		catch (SQLException ex)
		    		{
		    			tx.rollback(ex);
		    		}
		    		finally
		    		{
		    			tx.close();
		    		}
    			}
    		}
    		return node;
        }
		
		/**
		 * All nodes, with no where clause.
		 */
		@Override
		public List<SolrafenNode> getNodes() throws PersistenceException
		{
		    return getNodes((String)null);
		}

        /**
         * Nodes filtered by status, with the enum text spliced into the clause.
         */
        @Override
        public List<SolrafenNode> getNodes(SolrafenNode.NodeStatus p_NodeStatus) throws PersistenceException
        {
            // The clause has no placeholders, matching the null binds in getNodes.
            return getNodes("where node_status='"+ JdbcHelper.fromEnum(p_NodeStatus)+"'");
        }
		
		/**
		 * Loads nodes matching a where clause in its own transaction; null when no attempt
		 * commits.
		 */
		protected List<SolrafenNode> getNodes(String p_WhereClause) throws PersistenceException
		{
			List<SolrafenNode> res = null;
			
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try 
				{
					// No binds: the clause must not contain placeholders.
					res = MySqlDatastoreImpl.this.loadNodes(tx, p_WhereClause, null, null);
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			return res;
		}
		
		/**
		 * Loads every stored transfer row; null when no attempt commits.
		 */
		@Override
		public List<TransferStats> getTransferStats() throws PersistenceException
		{
			List<TransferStats> res = null;
			
			DbTx tx = getTransaction();
			Statement stmt;
			while (tx.start())
			{
				try 
				{
					stmt = tx.createStatement();
					// All rows, no filter.
					res = TransferStatsDb.load(stmt);
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			return res;
		}
		
		/**
		 * Loads every stored session row; null when no attempt commits.
		 */
		@Override
		public List<SessionStats> getSessionStats() throws PersistenceException
		{
			List<SessionStats> res = null;
			
			DbTx tx = getTransaction();
			Statement stmt;
			while (tx.start())
			{
				try 
				{
					stmt = tx.createStatement();
					res = SessionStatsDb.load(stmt);
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			return res;
		}
		
		/**
		 * Loads every stored file transfer row; null when no attempt commits.
		 */
		@Override
		public List<FileTransferStats> getFileTransferStats() throws PersistenceException
		{
			List<FileTransferStats> res = null;
			
			DbTx tx = getTransaction();
			Statement stmt;
			while (tx.start())
			{
				try 
				{
					stmt = tx.createStatement();
					res = FileTransferStatsDb.load(stmt);
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			return res;
		}
		
		@Override
		public void closeDbConnection() throws PersistenceException
		{
		}

		@Override
		public void throwNPE() throws PersistenceException
		{
		}	

		/**
		 * Saves the node with its poll status and forced status, then returns the row as reloaded
		 * by host IP.
		 */
		@Override
		public SolrafenNode update(SolrafenNode p_Node) throws PersistenceException
		{	
			SolrafenNode res = null;
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try 
				{
					// Force is true, so the status is written even without a poll config.
					MySqlDatastoreImpl.this.saveNode(tx, p_Node, false, true);
					// Reloaded by host IP, so cluster nodes keyed by host name are looked up that
					// way too.
					res = MySqlDatastoreImpl.this.loadNode(tx, p_Node.getHostAddress(), p_Node.getUser(), p_Node.getUserType());
					tx.commit();		            	
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			return res;
		}		
		
		/**
		 * Queues a command that is deleted once it completes or fails.
		 */
		@Override
		public long insertApiCommand(String p_Command)
		{
			// ON_COMPLETION is the default strategy.
			return insertApiCommand(p_Command, ApiCommand.RemovalStrategy.ON_COMPLETION);
		}
		
		/**
		 * Queues a command with the given strategy and returns its generated id, or -1 when no
		 * attempt commits.
		 */
		@Override
		public long insertApiCommand(String p_Command, ApiCommand.RemovalStrategy p_RemovalStrategy)
		{
			long id = -1;
			
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try
				{
					// The true flag asks for generated keys, which supply the id.
					PrepStatementHelper ps = JdbcHelper.prepare(tx,
							"insert into api_commands"+
							" (created_at, updated_at, command, removal)"+
							" values (now(), now(), ?, ?)", true).
							setVarchar(p_Command).
							setEnum(p_RemovalStrategy);

					ps.executeUpdate();

					ResultSet rs = ps.getGeneratedKeys();

					// A missing key throws PersistenceException, which leaves the transaction loop
					// directly.
					if (rs.next()) 
					{
						id = rs.getLong(1); 
					}
					else
					{
						// PersistenceException is not caught by the SQLException handler.
						throw new PersistenceException("Could not retrieve auto-generated ID!");
					}
					rs.close();

					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			
			return id;
		}
		
		/**
		 * Counts the rows of the named table; 0 when no attempt commits.
		 */
		@Override
		public long getRowCount(String p_Tablename) throws PersistenceException
		{
			long count = 0;
			
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try
				{
					Statement stmt = tx.createStatement();
					
					// The table name is spliced into the SQL as given.
					ResultSet rs = stmt.executeQuery("select count(*) from " + p_Tablename);
					if (rs.next()) 
					{
						count = rs.getLong(1);
					}
					else
					{
						throw new PersistenceException("Could not retrieve count from "+p_Tablename+"!");
					}
					rs.close();

					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			
			return count;
		}

		/**
		 * Reads one configuration value without locking; null when missing.
		 */
		@Override
		public String loadConfigValue(String p_Name)
		{
			String res = null;
			
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try 
				{
			        // p_ForUpdate false: plain read.
			        res = MySqlDatastoreImpl.this.loadConfigValue(tx, p_Name, false);
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			return res;
		}
		
		/**
		 * Reads the whole configuration table into a name-to-value map, empty when the table is
		 * empty.
		 */
		@Override
        public Map<String, String> loadConfiguration()
		{
			HashMap<String, String> config = new HashMap<>();
			
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try 
				{
			        //read all configuration values
	                ResultSet rs = tx.createStatement().executeQuery("select name, value from configuration");
	                // Duplicate names would keep the last value read.
	                while (rs.next())
	                {
	                    config.put(rs.getString(1), rs.getString(2));
	                }
	                rs.close();
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
			
			return config;
		}
		
		/**
		 * Upserts one configuration value in its own transaction.
		 */
		@Override
        public void saveConfigValue(String p_Name, String p_Value)
		{
			DbTx tx = getTransaction();
			while (tx.start())
			{
				try 
				{
					MySqlDatastoreImpl.this.saveConfigValue(tx, p_Name, p_Value);
					tx.commit();
				}
				catch (SQLException ex)
				{
					tx.rollback(ex);
				}
				finally
				{
					tx.close();
				}
			}
		}
        
        /**
         * Gives tests a new transaction from the same factory.
         */
        @Override
        public DbTx getTransaction()
        {
        	return MySqlDatastoreImpl.this.getTransaction();
        }
    }

	/**
	 * Each call asks the factory for a new DbTx, which a caller must start before use and close
	 * afterwards.
	 */
	protected DbTx getTransaction()
	{
		// Delegates to the injected factory.
		return m_DbTxFactory.createTx();
	}
	
	/**
	 * Logs the SQL text at debug level and returns it unchanged, so it can wrap a query string
	 * inline.
	 */
	private String debug(String p_Sql)
	{
		LOG.debug(p_Sql);
		return p_Sql;
	}
}
