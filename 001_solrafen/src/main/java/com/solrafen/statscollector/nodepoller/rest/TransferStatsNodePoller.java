/*
 * Polls a node's REST endpoint "/ops/transfers" for transfer statistics and stores them, one page
 * per request. A new inner Poll object is made for each poll call; its do-while loop adds the
 * node's saved iteration token to the URI, fetches a JSON array of transfers, and converts it to
 * session and file records. handleResult saves the next token from the Link header on the node and
 * decides whether to request another page. Errors become poll failures in the Datastore, and a
 * body that cannot be parsed can still yield a token.
 */
package com.solrafen.statscollector.nodepoller.rest;

import com.solrafen.common.jdbc.PersistenceException;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.NodePoller;
import com.solrafen.statscollector.PersistenceExceptionHandler;
import com.solrafen.statscollector.PollFailure;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.SolrafenNode;
import com.solrafen.statscollector.data.ChecksumType;
import com.solrafen.statscollector.data.Cipher;
import com.solrafen.statscollector.data.FileStatus;
import com.solrafen.statscollector.data.FileTransferStats;
import com.solrafen.statscollector.data.Initiator;
import com.solrafen.statscollector.data.Operation;
import com.solrafen.statscollector.data.RatePolicy;
import com.solrafen.statscollector.data.SessionStats;
import com.solrafen.statscollector.data.SessionStatus;
import com.solrafen.statscollector.data.Transport;
import com.solrafen.statscollector.http.HttpClientAuthenticationRegistry;
import com.solrafen.statscollector.nodepoller.FaspexSessionStatsFilter;
import com.solrafen.statscollector.nodepoller.PollStats;
import com.solrafen.statscollector.nodepoller.SessionStatsConverter;
import com.solrafen.statscollector.nodepoller.SessionStatsFilter;
import com.solrafen.statscollector.nodepoller.SharesSessionStatsFilter;
import com.solrafen.statscollector.nodepoller.SharesUserConverter;
import com.castify.common.slf4j.LogHelper;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferStatsNodePoller implements NodePoller
{	
	private static final Logger LOG = LoggerFactory.getLogger(TransferStatsNodePoller.class);

	private final StatsCollectorConfig m_Config;
	private final Datastore m_Datastore;
	private final PersistenceExceptionHandler m_PersistenceExceptionHandler;
	private final HttpClientAuthenticationRegistry m_HttpClientAuthenticationRegistry;
	private final SessionStatsFilter m_SessionStatsFilter;
	private final SessionStatsConverter m_SessionStatsConverter;
	
	/**
	 * Used with matches(), so it must cover the whole string; the greedy prefix makes it pick the
	 * last "iteration_token=" and then its digits. Since '.' does not match line breaks, text that
	 * spans several lines gives no match.
	 */
	private static final Pattern iterationTokenPattern = Pattern.compile(".*iteration_token=(\\d+).*"); 
	
	/**
	 * Shared by every Poll of this poller; atomic increments give each page request its own rising
	 * number even when polls run on several threads.
	 */
	private final AtomicLong m_PollSequenceGenerator = new AtomicLong();
	
	@Inject
	public TransferStatsNodePoller(StatsCollectorConfig p_Config, Datastore p_Datastore,
			PersistenceExceptionHandler p_PersistenceExceptionHandler,
			HttpClientAuthenticationRegistry p_HttpClientAuthenticationRegistry,
			ApplicationPaths p_ApplicationPaths)
	{
		m_Datastore = p_Datastore;
		m_Config = p_Config;
		m_PersistenceExceptionHandler = p_PersistenceExceptionHandler;
		m_HttpClientAuthenticationRegistry = p_HttpClientAuthenticationRegistry;
		// The Faspex and Shares filters are only built when enabled in the config; a disabled one
		// is passed to the composite as null.
		m_SessionStatsFilter = new SessionStatsFilter.Composite(
				m_Config.isFaspexSessionFilteringEnabled() ? new FaspexSessionStatsFilter() : null,
				m_Config.isSharesSessionFilteringEnabled() ? new SharesSessionStatsFilter() : null
				);
		// Stays null when Shares user conversion is disabled, which convertStats checks before
		// each use.
		m_SessionStatsConverter = m_Config.isSharesUserConversionEnabled() ? new SharesUserConverter() : null;
	}

	@Override
	public void poll(SolrafenNode p_Node)
	{
		// Each call gets its own Poll, so its mapper and PollStats are never shared between nodes
		// or calls.
		new Poll(p_Node).poll();
	}
	
	@Override
	public void destroy() { }

	private long nextPollSequence() {
		return m_PollSequenceGenerator.incrementAndGet();
	}
	
	protected static String extractIterationToken(String p_Response) {
		String iterationToken = null;
		Matcher m = iterationTokenPattern.matcher(p_Response);
		if (m.matches()) {
			iterationToken = m.group(1);
		}
		return iterationToken;
	}
	
	/**
	 * The naming strategy maps Java camelCase properties to JSON snake_case keys, and unknown keys
	 * are ignored, so a response with extra fields still parses.
	 */
	public static ObjectMapper createMapper() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}
	
	/**
	 * Holds the state of one poll of one node: the node, whose iteration token and active-session
	 * count it updates, a mapper and the page statistics.
	 */
	private class Poll
	{
		private final SolrafenNode m_Node;
		private final ObjectMapper m_Mapper;		
		private PollStats m_PollStats;
		
		public Poll(SolrafenNode p_Node)
		{
			m_Node = p_Node;
			m_Mapper = createMapper();
			m_PollStats = new PollStats(m_Node.getHostAddress());
		}
		
		/**
		 * Called to initiate poll.
		 */
		public void poll()
		{
			String uri = null;
			String previousToken = null;
			// Reset first, so a poll that fails before any page is handled leaves the count at
			// zero.
			m_Node.setReportedActiveSessions(0);
			try
			{
				// Credentials are registered, before the first request, for the host the URL uses.
				TargetNodeConfig conf = m_Datastore.getTargetNodeConfig(m_Node.getHostName(), m_Node.getUser(), m_Node.getUserType());
				// Without a config there are no credentials and no base URI, so the poll fails
				// through handleError.
				if (conf == null) {
					throw new Exception("No target node config found for " + m_Node);
				}
				// Cluster nodes are reached by host name and other nodes by host address, the same
				// value each branch below uses to build the URI.
				m_HttpClientAuthenticationRegistry.register(m_Node.getNodeType().equals(SolrafenNode.NodeType.GEN4_CLUSTER)
						? m_Node.getHostName() : m_Node.getHostAddress(), conf);
				boolean clusterMode = false;

				if (m_Node.getNodeType().equals(SolrafenNode.NodeType.GEN4_CLUSTER))
				{
					clusterMode = true;
					uri = "https://" + m_Node.getHostName() + "/ops/transfers";
				}
				else
				{
					uri = conf.getBaseUri(m_Node.getHostAddress()) + "/ops/transfers";
				}

				LOG.info("Polling Node " + m_Node.toString());
	
				do
				{
					String transferURI = null;
					m_PollStats.startPoll(nextPollSequence());
					LOG.debug("Starting " + m_PollStats.getPollInfo());				
					// save previousToken
					previousToken = m_Node.getSessionIterationToken();
					if (previousToken != null) {
						transferURI = uri + "?iteration_token=" + previousToken;
					}
					else {
						transferURI = uri;
					}
					
					InputStream response = null;
					GetMethod getMethod = new GetMethod(transferURI);
					// A timeout of zero or less leaves the client's own socket timeout as it is.
					if (m_Config.getPollingReadTimeout().getMillis() > 0L) {
						getMethod.getParams().setSoTimeout(m_Config.getPollingReadTimeout().getMillisAsInt());
					}
					String nextIterationToken = null;
					try
					{
						getMethod.setRequestHeader("User-Agent",
							"Solrafen Stats Collector : " + m_Config.getStatsCollectorVersion());
						int statusCode = conf.getHttpClient().executeMethod(getMethod);
						response = getMethod.getResponseBodyAsStream();
						if (statusCode != HttpStatus.SC_OK) {
							// An error body is read as a ResultMessage; if it has an error field,
							// checkError throws that, else the generic status exception below is
							// thrown. A body that cannot be parsed throws
							// InvalidJsonResponseException from here instead.
							ResultMessage msg = parseResponse(response, ResultMessage.class);
							checkError(msg);
							throw new Exception("Invalid HTTP status [" + statusCode + "] in poll [" + m_PollStats + "] uri [" + uri + "] status line ["
									+ getMethod.getStatusLine() + "] previous iteration token [" + previousToken + "]");
						}
		
						// The token for the next page comes only from the Link header; a response
						// without it ends the loop in handleResult.
						Header linkHeader = getMethod.getResponseHeader("Link");
						if (linkHeader != null && linkHeader.getValue() != null) {
							nextIterationToken = extractIterationToken(linkHeader.getValue());
						}
						// The body must be a JSON array of transfer objects, each with "id",
						// "sessions", "files" and "start_spec".
						JSONArray transferStats = new JSONArray(new JSONTokener(new InputStreamReader(response)));

						handleResult(transferStats,previousToken, nextIterationToken,clusterMode);
					}
					finally
					{
						// Runs even when parsing or storing throws, so the HTTP connection goes
						// back to the client.
						getMethod.releaseConnection();
					}
					m_PollStats.endPoll();
					m_PollStats.reset();
				}
				while (m_PollStats.isContinuePolling());

				LOG.info("Completed Poll for Node host name [" +  m_Node.getHostName() +  "] iteration_token= [" + m_Node.getSessionIterationToken() + "]" + " Node Type [" +  m_Node.getNodeType() + "]");

				// Reached only when every page succeeded; any exception skips it and goes to
				// pollFailed instead.
				m_Datastore.pollCompleted(m_Node);
			}
			catch (PersistenceException ex) {
				// A persistence exception caused by something other than SQL is handled like a
				// poll error; one with no cause or an SQL cause goes to the database handler,
				// which is asked not to sleep.
				if (ex.getCause() != null && !(ex.getCause() instanceof SQLException)) {
					handleError(ex);
				}
				else {
					m_PersistenceExceptionHandler.handle("Database exception in " + m_PollStats.getPollInfo(), ex, PersistenceExceptionHandler.Sleep.NOOP);
				}
			}
			catch (Exception ex)
			{
				handleError(ex);
			}
		}

		/**
		 * The new token is stored on the node before the stats are stored, so the next pass asks
		 * for the next page. Polling stops when there is no next token or when the token did not
		 * change. It goes on when the Datastore reports it may not continue, or when the token
		 * moved on.
		 */
		private void handleResult(JSONArray transferStats, String previousIterationToken, String nextIterationToken, boolean clusterMode)
				throws JSONException {
			
			ArrayList<SessionStats> sessionStats = new ArrayList<SessionStats>();
			ArrayList<FileTransferStats> fileTransferStats = new ArrayList<FileTransferStats>();
			
			if (nextIterationToken != null) {
				m_Node.setSessionIterationToken(nextIterationToken);
			}
			convertStats(sessionStats,fileTransferStats, m_SessionStatsFilter, m_SessionStatsConverter, m_PollStats, transferStats, clusterMode);
			// Set from this page's count of active sessions, so after the loop the node holds the
			// value from the last page handled.
			m_Node.setReportedActiveSessions(m_PollStats.getSessionsActive());
			
			m_PollStats.startDbProcessing();
			boolean mayContinue = m_Datastore.storeStats(sessionStats,fileTransferStats, m_Node, m_PollStats);
			
			if (nextIterationToken == null) {
				m_PollStats.setContinuePolling(false);
			}
			else {
				if (!mayContinue) {
					m_PollStats.setContinuePolling(true);
				}
				else if (previousIterationToken != null && nextIterationToken != null && nextIterationToken.equals(previousIterationToken)) {
					// iteration token did not advance, so we can stop polling here
					m_PollStats.setContinuePolling(false);
				}
				else {
					m_PollStats.setContinuePolling(true);
				}
			}
		}
		
		/**
		 * Fills the two lists from the transfer array. Each transfer's sessions are handled before
		 * its files, so a file is dropped when its session was filtered in this transfer or an
		 * earlier one. Filtered sessions and files are counted as filtered, not as active or
		 * completed.
		 */
		private void convertStats(ArrayList<SessionStats> p_SessionStats, ArrayList<FileTransferStats> p_FileTransferStats,
			SessionStatsFilter p_SessionStatsFilter, SessionStatsConverter p_SessionStatsConverter,
			PollStats p_PollStats, JSONArray p_Stats, boolean clusterMode) throws JSONException {
		
			JSONObject statistics = null;
			JSONObject session = null;	
			JSONObject file = null;
			SessionStats sessionStat = null;
			FileTransferStats fileTransferStat = null;
			// Files whose session was filtered out are filtered out with it.
			HashSet<String> filteredSessions = new HashSet<String>();
			
			for (int index = 0; index < p_Stats.length(); index++){
				statistics = (JSONObject)p_Stats.get(index);
				String transferId = statistics.getString("id");
				
				JSONArray sessions =  (JSONArray) statistics.get("sessions");
				JSONArray files = (JSONArray) statistics.get("files");
				
				for (int sessionIndex = 0; sessionIndex < sessions.length(); sessionIndex++){
				session = (JSONObject)sessions.get(sessionIndex);
				JSONObject preCalc = session.getJSONObject("precalc");
				sessionStat = new SessionStats();
				sessionStat.setSessionUUID(session.getString("id"));
				sessionStat.setTransferId(transferId);
				JSONObject startSpec = (JSONObject)statistics.get("start_spec");
				
				// In cluster mode the server id is the transfer's cluster id from start_spec;
				// otherwise it is each session's own server_node_id.
				if (clusterMode)
					sessionStat.setServerNodeId(startSpec.getString("server_cluster_id"));
				else
					sessionStat.setServerNodeId(session.getString("server_node_id"));
						
				sessionStat.setServerSSHPort(startSpec.getInt("ssh_port"));
				sessionStat.setServerFASPPort(startSpec.getInt("fasp_port"));
				sessionStat.setClientNodeId(session.getString("client_node_id"));
				sessionStat.setClientAddress(session.getString("client_ip_address"));
				
				sessionStat.setStatus(SessionStatus.getSessionStatus(session.getString("status")));
				Object start_time_usec = session.get("start_time_usec");
				
				// Times come in microseconds; dividing by 1000 gives the milliseconds Date
				// expects, e.g. 5,000,000 usec becomes 5000 ms. Values that are not Long, such as
				// JSON null, leave the date null.
				if (start_time_usec instanceof Long)	{
					long start_time = (Long)start_time_usec; 
					sessionStat.setStartDate(new Date(start_time / 1000));
				}
				else
					sessionStat.setStartDate(null);
				
				Object end_time_usec = session.get("end_time_usec");
				if (end_time_usec != null && end_time_usec instanceof Long)	{
					long end_time = (Long)end_time_usec;
					sessionStat.setEndDate(new Date(end_time / 1000));
				}
				else
					sessionStat.setEndDate(null);
				
				sessionStat.setTransport(Transport.getTransport(null));
				sessionStat.setFilesComplete(session.getInt("files_completed"));
				sessionStat.setFilesFailed(preCalc.getInt("files_failed"));
				sessionStat.setFilesSkipped(preCalc.getInt("files_excluded"));
				sessionStat.setBytesWritten(session.getLong("bytes_written"));
				sessionStat.setBytesTransferred(session.getLong("bytes_transferred"));
				sessionStat.setBytesLost(session.getLong("bytes_lost"));
				sessionStat.setElapsed(session.getLong("elapsed_usec"));
				sessionStat.setErrorCode(session.getInt("error_code"));	
				sessionStat.setErrorDescription(session.getString("error_desc"));
				sessionStat.setExpectedByteCount(preCalc.getLong("bytes_expected"));
				sessionStat.setExpectedFileCount(preCalc.getInt("files_expected"));
				sessionStat.setExpectedDirCount(preCalc.getInt("directories_expected"));
				// Microseconds to milliseconds, e.g. 45000 usec becomes 45.
				sessionStat.setNetworkDelay(session.getInt("network_delay_usec") / 1000);

				sessionStat.setMinimumRate(session.getInt("min_rate_kbps"));
				sessionStat.setTargetRate(session.getInt("target_rate_kbps"));
				sessionStat.setRatePolicy(RatePolicy.getRatePolicy(startSpec.getString("rate_policy")));		
				String direction = startSpec.getString("direction");
				
				// Only "outgoing", in any case, means DOWNLOAD; every other direction string
				// becomes UPLOAD.
				if ("outgoing".equalsIgnoreCase(direction))
					sessionStat.setOperation(Operation.DOWNLOAD);
				else
					sessionStat.setOperation(Operation.UPLOAD);
				
				String endpoint = startSpec.getString("endpoint");
				// Only "Local", in any case, means a local initiator; any other endpoint value is
				// REMOTE.
				if ("Local".equalsIgnoreCase(endpoint))
					sessionStat.setInitiator(Initiator.LOCAL);
				else
					sessionStat.setInitiator(Initiator.REMOTE);

				sessionStat.setRetryTimeout(session.getInt("retry_timeout"));
				
				sessionStat.setServerClusterId(startSpec.getString("server_cluster_id"));
				sessionStat.setUser(startSpec.getString("remote_user"));
				
				sessionStat.setCipher(Cipher.getCipher(startSpec.getString("cipher")));
				
				sessionStat.setDestinationPath(startSpec.getString("destination_path"));
				sessionStat.setCookie(startSpec.getString("cookie"));
							
				// The tags are stored as the JSON text of whatever value start_spec holds.
				sessionStat.setTags(startSpec.get("tags").toString());
				
				// The filter runs before the converter, so the converter only sees sessions that
				// are kept, and skipped sessions are left out of the active and completed counts.
				if (!p_SessionStatsFilter.accept(sessionStat)) {
					filteredSessions.add(sessionStat.getSessionUUID());
					p_PollStats.incSessionsFiltered();
					continue;
				}
				if (p_SessionStatsConverter != null)
					p_SessionStatsConverter.convert(sessionStat);
				
				// RUNNING, PAUSED and VALIDATING count as active; every other status, including
				// failed ones, counts as completed.
				switch (SessionStatus.getSessionStatus(session.getString("status")))
				{
				case RUNNING:
				case PAUSED:
				case VALIDATING:
					p_PollStats.incSessionsActive();
					break;
				default:
					p_PollStats.incSessionsCompleted();
					break;

				}

				
				p_SessionStats.add(sessionStat);			
				
			
			}
				
			for (int fileIndex = 0; fileIndex < files.length(); fileIndex++){	
				fileTransferStat = new FileTransferStats();
				file = (JSONObject)files.get(fileIndex);
				// Uses the set filled by the session loop above; the file is dropped before any of
				// its fields are read.
				if (filteredSessions.contains(file.getString("session_id"))) {
					p_PollStats.incFileTransfersFiltered();
					continue;
				}
				String fileId = file.getString("id");
				fileTransferStat.setFileId(fileId);
				fileTransferStat.setTransferId(transferId);
				fileTransferStat.setBytesWritten(file.getLong("bytes_written"));
				fileTransferStat.setSessionUUID(file.getString("session_id"));
				fileTransferStat.setErrorCode(file.getInt("error_code"));
				fileTransferStat.setErrorDescription(file.getString("error_desc"));
				fileTransferStat.setChecksum(file.getString("checksum"));
				fileTransferStat.setChecksumType(ChecksumType.getChecksumType(file.getString("checksum_type")));
				fileTransferStat.setSize(file.getLong("size"));
				
				Object start_time_usec = file.get("start_time_usec");

				if (start_time_usec instanceof Long)	{
					long start_time = (Long)start_time_usec; 
					fileTransferStat.setStartDate(new Date(start_time / 1000));
				}
				else
					fileTransferStat.setStartDate(null);
				
				Object end_time_usec = file.get("end_time_usec");
				if (end_time_usec != null && end_time_usec instanceof Long)	{
					long end_time = (Long)end_time_usec;
					fileTransferStat.setEndDate(new Date(end_time / 1000));			
				}
				else
					fileTransferStat.setEndDate(null);
				
				// Elapsed time is turned from microseconds to milliseconds, e.g. 2,500,000 becomes
				// 2500.
				fileTransferStat.setElapsed(file.getLong("elapsed_usec") / 1000);
				fileTransferStat.setStatus(FileStatus.getFileStatus(file.getString("status")));
				// The client and server paths are both taken from the file's one "path" field.
				fileTransferStat.setClientPath(file.getString("path"));				
				fileTransferStat.setServerPath(file.getString("path"));
				
				// RUNNING, VALIDATING and TO_BE_VALIDATED count as active; any other status counts
				// as completed.
				switch (FileStatus.getFileStatus(file.getString("status")))
				{
				case RUNNING:
				case VALIDATING:
				case TO_BE_VALIDATED:
					p_PollStats.incFileTransfersActive();
					break;
				default:
					p_PollStats.incFileTransfersCompleted();
					break;
					
				}

				p_FileTransferStats.add(fileTransferStat);
			}  // end files

			
			}// end statistics
		}

		/**
		 * Only an error field that is set throws; a message with no error returns, and the caller
		 * then throws the status error.
		 */
		private void checkError(ResultMessage p_ResultMessage) throws Exception	{
			if (p_ResultMessage.getError() != null)	{
				throw new Exception("API request returned error " + p_ResultMessage.getError());
			}
		}
		
		public <T> T parseResponse(InputStream p_Response, Class<T> p_ResultType) throws Exception {
			
			// Read once, so that the lenient parse below gets the same body.
			byte[] body = p_Response.readAllBytes();
			try {
				// A strict parse of the whole body; on any failure the lenient path below reads
				// the same bytes, since the stream itself cannot be read twice.
				return m_Mapper.readValue(body, p_ResultType);
			} catch (Exception ex) {
				LogHelper.error(LOG, "Exception while parsing poll response", ex);
				// Falls back to lenient parsing of the same body.
				return parseResponseLenient(new ByteArrayInputStream(body), p_ResultType);
			}
		}

		/**
		 * Reads the body as UTF-8, joins its lines without line breaks, logs the repairs found in
		 * the text, then parses the string once more. If that fails too, it throws
		 * InvalidJsonResponseException with the token found in the raw text, or null, so
		 * handleError can move the node past the bad page.
		 */
		protected <T> T parseResponseLenient(InputStream p_Response, Class<T> p_ResultType) throws Exception {
			LOG.warn("Trying to parse in lenient mode.");
			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(p_Response, "UTF-8")))
			{
				while ((line = bufferedReader.readLine()) != null)
				{
					stringBuilder.append(line);
				}
			}
			String response = stringBuilder.toString();
			LOG.warn("Repaired characters:\n" + RepairAnalyzer.listUtf8Repairs(response, 30));
			
			try
			{
				return m_Mapper.readValue(response, p_ResultType);
			} catch (Exception ex)
			{
				// The lines were joined without breaks, so the token pattern can match across the
				// whole body.
				String iterationToken = extractIterationToken(response);
				if (iterationToken == null)
					LOG.warn("Could not extract iteration token from response");
				else
					LOG.warn("Extracted iteration token [" + iterationToken + "]");

				throw new InvalidJsonResponseException(iterationToken, ex);
			}
		}

		/**
		 * Handles an error that occurred when executing an REST API request.
		 * 
		 * @param p_Ex The exception that occurred.
		 */
		private void handleError(Exception p_Ex)
		{
			// Uses the wrapped cause when there is one, so a connection exception wrapped in
			// another exception is still reported as a connect error.
			LogHelper.warn(LOG, "Error in " + m_PollStats.getPollInfo(), p_Ex);
			
			Throwable cause = p_Ex.getCause();
			if (cause == null)
				cause = p_Ex;
			
			// Unknown hosts and network or protocol failures are reported as CONNECT_ERROR; every
			// other failure, including HTTP status and parse errors, is reported as API_ERROR.
			if (cause instanceof ConnectException
				|| cause instanceof SocketException
				|| cause instanceof UnknownHostException
				|| cause instanceof ProtocolException)
			{
				m_Datastore.pollFailed(new PollFailure(m_Node, PollFailure.FailureType.CONNECT_ERROR, cause.toString()));
			}
			else
			{
				// Pass the next poll-iteration token, if possible, so we don't keep hitting the error trying to poll again.
				if (p_Ex instanceof InvalidJsonResponseException) {
					InvalidJsonResponseException ex = (InvalidJsonResponseException)p_Ex;
					// Without a token in the body the node keeps its position.
					if (ex.getIterationToken() != null)
						m_Node.setSessionIterationToken(ex.getIterationToken());
				}
				m_Datastore.pollFailed(new PollFailure(m_Node, PollFailure.FailureType.API_ERROR, cause.toString()));
			}
		}

	} // Poll

	/**
	 * Builds a new list on each call with the two node types this poller handles, a single node
	 * and a cluster.
	 */
	@Override
	public List<SolrafenNode.NodeType> getSupportedNodeTypes() {
		List<SolrafenNode.NodeType> nodeTypes = new ArrayList<SolrafenNode.NodeType>();
		nodeTypes.add(SolrafenNode.NodeType.GEN4_NODE);
		nodeTypes.add(SolrafenNode.NodeType.GEN4_CLUSTER);
		return nodeTypes;
	}

}
