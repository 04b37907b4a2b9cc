/*
 * Polls one node's transfer REST endpoint and stores the session and file-transfer statistics it
 * returns. Each poll call builds a Poll, which looks up the node's target config, registers its
 * HTTP authentication and picks the /sessions or /info endpoint from configuration. The Poll then
 * loops: it posts a filter carrying the node's iteration token, parses the JSON reply, converts
 * and stores the stats, and saves the new token on the node. It repeats while the datastore allows
 * it and the server reports remaining results. Failures are recorded in the datastore as connect
 * or API errors, while database errors go to the persistence handler. The query logger and the
 * sequence counter are shared by every poll this instance runs.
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
import com.solrafen.statscollector.data.FileTransferStats;
import com.solrafen.statscollector.data.SessionStats;
import com.solrafen.statscollector.http.HttpClientAuthenticationRegistry;
import com.solrafen.statscollector.nodepoller.FaspexSessionStatsFilter;
import com.solrafen.statscollector.nodepoller.PollStats;
import com.solrafen.statscollector.nodepoller.QueryType;
import com.solrafen.statscollector.nodepoller.SessionStatsConverter;
import com.solrafen.statscollector.nodepoller.SessionStatsFilter;
import com.solrafen.statscollector.nodepoller.SharesSessionStatsFilter;
import com.solrafen.statscollector.nodepoller.SharesUserConverter;
import com.castify.common.io.IoHelper;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.DateCache;
import com.castify.common.util.TimeCache;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.ProtocolException;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QueryRestApiNodePoller class for polling nodes through the sessions or info
 * transfer query endpoints exposed by the Node REST API.
 */
public class QueryRestApiNodePoller implements NodePoller {
    private static final Logger LOG = LoggerFactory.getLogger(QueryRestApiNodePoller.class);
    private final StatsCollectorConfig m_Config;
    private final Datastore m_Datastore;
    private final QueryLogger m_QueryLogger;
    private final PersistenceExceptionHandler m_PersistenceExceptionHandler;
    private final HttpClientAuthenticationRegistry m_HttpClientAuthenticationRegistry;
    private final ApplicationPaths m_ApplicationPaths;
    private final SessionStatsFilter m_SessionStatsFilter;
    private final SessionStatsConverter m_SessionStatsConverter;
    /**
     * The counter is shared across all nodes, and each request in a poll loop takes the next
     * number, which appears in poll info and in the names of logged poll files.
     */
    private final AtomicLong m_PollSequenceGenerator = new AtomicLong();

    /**
     * Creates a new QueryRestApiNodePoller instance.
     * @param p_Config the stats collector Config.
     * @param p_Datastore the datastore.
     * @param p_PersistenceExceptionHandler database exception handler.
     * @param p_HttpClientAuthenticationRegistry registry for HTTP Client session authentication.
     * @param p_ApplicationPaths paths of the application.
     */
    @Inject
    public QueryRestApiNodePoller(StatsCollectorConfig p_Config,
                                  Datastore p_Datastore,
                                  PersistenceExceptionHandler p_PersistenceExceptionHandler,
                                  HttpClientAuthenticationRegistry p_HttpClientAuthenticationRegistry,
                                  ApplicationPaths p_ApplicationPaths) {
        m_Datastore = p_Datastore;
        m_QueryLogger = new QueryLogger();
        m_Config = p_Config;
        m_PersistenceExceptionHandler = p_PersistenceExceptionHandler;
        m_HttpClientAuthenticationRegistry = p_HttpClientAuthenticationRegistry;
        m_ApplicationPaths = p_ApplicationPaths;
        // A filter that is disabled in configuration is passed to the composite as null.
        m_SessionStatsFilter = new SessionStatsFilter.Composite(m_Config.isFaspexSessionFilteringEnabled() ? new FaspexSessionStatsFilter() : null,
                                                                m_Config.isSharesSessionFilteringEnabled() ? new SharesSessionStatsFilter() : null);
        // The converter stays null when conversion is disabled and is handed as-is to
        // DataConversion.
        m_SessionStatsConverter = m_Config.isSharesUserConversionEnabled() ? new SharesUserConverter() : null;
    }

    @Override
    public void poll(SolrafenNode p_Node) {
        // A fresh Poll per call keeps the mapper and PollStats of one node's poll apart from any
        // other.
        new Poll(p_Node).poll();
    }

    @Override
    public void destroy() {
        // NOP
    }

    /**
     * Next poll sequence number.
     */
    private long nextPollSequence() {
        // incrementAndGet on a counter that starts at zero makes the first sequence number 1.
        return m_PollSequenceGenerator.incrementAndGet();
    }

    /**
     * Extracts the iteration token from the response.
     *
     * @param p_Response the response text
     *
     * @return the token or null if not found.
     */
    protected static String extractIterationToken(String p_Response) {
        String iterationToken = null;
        // DOTALL lets .* cross line breaks, and matches() must cover the whole text, so the
        // pattern is wrapped in .* on both sides. The token must be exactly 16 hex digits in
        // quotes, for example "iteration_token" : "0123456789abcdef". The leading .* is greedy, so
        // when the key appears more than once the last occurrence is the one captured.
        Pattern p = Pattern.compile(".*\"iteration_token\"\\s*:\\s*\"([0-9a-fA-F]{16})\".*", Pattern.DOTALL);
        Matcher m = p.matcher(p_Response);
        if (m.matches()) {
            iterationToken = m.group(1);
        }

        return iterationToken;
    }

    /**
     * Creates and configures a Jackson object mapper for REST API messages.
     */
    public static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
        // Unknown properties are ignored, so extra fields in a server reply do not make parsing
        // fail.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper;
    }

    /**
     * Poll class.
     */
    private class Poll {
        private final SolrafenNode m_Node;
        private final ObjectMapper m_Mapper;
        /**
         * One PollStats is reused by every request in the loop and is reset at the end of each
         * pass.
         */
        private PollStats m_PollStats;

        public Poll(SolrafenNode p_Node) {
            m_Node = p_Node;
            m_Mapper = createMapper();
            m_PollStats = new PollStats(m_Node.getHostAddress());
        }

        public void poll() {
            // The count is cleared first, so a poll that fails before any result is stored reports
            // zero active sessions.
            m_Node.setReportedActiveSessions(0);
            try {
                TargetNodeConfig conf = m_Datastore.getTargetNodeConfig(m_Node.getHostName(),
                                                                        m_Node.getUser(),
                                                                        m_Node.getUserType());
                // A missing config becomes a plain Exception with no cause, which handleError
                // records as an API error.
                if (conf == null) {
                    throw new Exception("No target node config found for " + m_Node);
                }
                m_HttpClientAuthenticationRegistry.register(m_Node.getHostAddress(), conf);

                String uri = conf.getBaseUri(m_Node.getHostAddress()) + "/services/rest/transfers/v1";
                // Info is used when file-transfer stats are enabled and SessionInfo otherwise, so
                // the switch default cannot be reached with these two values.
                QueryType queryType = m_Config.isRetrieveFileTransferStatsEnabled() ? QueryType.Info : QueryType.SessionInfo;

                switch (queryType) {

                    case SessionInfo:
                        uri += "/sessions";
                        break;

                    case Info:
                        uri += "/info";
                        break;

                    default:
                        throw new IllegalArgumentException("Invalid query type [" + queryType + "]");

                }

                do {
                    m_PollStats.startPoll(nextPollSequence());
                    LOG.debug("Starting " + m_PollStats.getPollInfo());

                    // Create and send request:
                    SessionFilter filter = queryType == QueryType.SessionInfo ? new SessionFilter() : new FileTransferFilter();
                    String token = m_Node.getSessionIterationToken();
                    // On the first poll of a node there is no token yet, so the literal
                    // CURRENT_POSITION is sent. Later passes send the token saved by handleResult.
                    if (token == null) {
                        token = "CURRENT_POSITION";
                    }
                    filter.setIterationToken(token);
                    m_SessionStatsFilter.configure(filter);

                    // The query is logged before sending, so the logger's execution time covers
                    // the request, the parse and the response logging.
                    m_QueryLogger.newQuery(queryType, filter);

                    String jsonStr;
                    if (queryType == QueryType.SessionInfo) {
                        SessionFilterMessage filterMsg = new SessionFilterMessage();
                        filterMsg.setSessionFilter(filter);
                        jsonStr = m_Mapper.writeValueAsString(filterMsg);
                    } else {
                        FileTransferFilterMessage filterMsg = new FileTransferFilterMessage();
                        filterMsg.setFileTransferFilter((FileTransferFilter)filter);
                        jsonStr = m_Mapper.writeValueAsString(filterMsg);
                    }

                    StringRequestEntity requestEntity = new StringRequestEntity(jsonStr,
                                                                                "application/json",
                                                                                "UTF-8");

                    byte[] response = null;
                    {
                        PostMethod postMethod = new PostMethod(uri);
                        // A timeout of zero or less leaves the HTTP client's own socket timeout in
                        // place.
                        if (m_Config.getPollingReadTimeout().getMillis() > 0) {
                            postMethod.getParams().setSoTimeout(m_Config.getPollingReadTimeout().getMillisAsInt());
                        }
                        postMethod.setRequestEntity(requestEntity);

                        try {
                            postMethod.setRequestHeader("User-Agent", "Solrafen Stats Collector : " + m_Config.getStatsCollectorVersion());
                            int statusCode = conf.getHttpClient().executeMethod(postMethod);
                            // The body is read before the status check so that a non-OK reply can
                            // still be written to the poll log.
                            response = postMethod.getResponseBody();
                            if (statusCode != HttpStatus.SC_OK) {
                                logFailurePoll(requestEntity, response);
                                throw new Exception("Invalid HTTP status [" + statusCode + "] in poll [" + m_PollStats + "] uri [" + uri + "] status line [" + postMethod.getStatusLine() + "]");
                            }
                        } finally {
                            // The connection is released even when the status check throws, and
                            // the body is already held in the byte array.
                            postMethod.releaseConnection();
                        }
                    }

                    switch (queryType) {

                        case SessionInfo: {
                            SessionInfoResultMessage msg = parseResponse(requestEntity, response, SessionInfoResultMessage.class);
                            // An error reported by the API throws here, before the result is
                            // logged or its token stored, so the node keeps its previous position.
                            checkError(msg);
                            SessionInfoResult res = msg.getSessionInfoResult();
                            m_QueryLogger.response(res);
                            handleResult(res, res.getSessionInfo(), null);
                            break;
                        }

                        case Info: {
                            InfoResultMessage msg = parseResponse(requestEntity, response, InfoResultMessage.class);
                            checkError(msg);
                            InfoResult res = msg.getInfoResult();
                            m_QueryLogger.response(res);
                            handleResult(res, res.getSessionInfo(), res.getFileTransferInfo());
                            break;
                        }

                    }

                    m_PollStats.endPoll();
                    // When every counter is zero, only the poll info and durations are logged
                    // rather than the full stats.
                    if (m_PollStats.getSessionsActive() + m_PollStats.getSessionsCompleted() + m_PollStats.getSessionsFiltered() +
                        m_PollStats.getFileTransfersActive() + m_PollStats.getFileTransfersCompleted() + m_PollStats.getFileTransfersFiltered() == 0) {

                        LOG.info("Completed " + m_PollStats.getPollInfo() + " " + m_PollStats.getDurationStats() + " it=" + m_Node.getSessionIterationToken());

                    } else {

                        LOG.info("Completed " + m_PollStats + " it=" + m_Node.getSessionIterationToken());

                    }
                    m_PollStats.reset();
                } while (m_PollStats.isContinuePolling());

                // Mark the poll as complete.
                m_Datastore.pollCompleted(m_Node);
            } catch (PersistenceException ex) {
                // A PersistenceException with no cause or an SQLException cause goes to the
                // persistence handler with Sleep.NOOP. Any other cause is recorded as a poll
                // failure through handleError.
                if (ex.getCause() == null || (ex.getCause() instanceof SQLException)) {
                    m_PersistenceExceptionHandler.handle("Database exception in " + m_PollStats.getPollInfo(), ex, PersistenceExceptionHandler.Sleep.NOOP);
                } else {
                    handleError(ex);
                }
            } catch (Exception ex) {
                handleError(ex);
            }
        }

        private void checkError(ResultMessage p_ResultMessage) throws Exception {
            if (p_ResultMessage.getError() != null) {
                throw new Exception("API request returned error " + p_ResultMessage.getError());
            }
        }

        /**
         * Parses the JSON response.
         *
         * @param p_Request the request body.
         * @param p_Response the poll response.
         * @param p_ResultType the result type.
         *
         * @return the parsed response.
         * @throws Exception if the response cannot be parsed.
         */
        public <T> T parseResponse(RequestEntity p_Request, byte[] p_Response, Class<T> p_ResultType) throws Exception {
            // Any exception in this block, including one raised while logging a successful poll,
            // falls through to the lenient parse.
            try {
                T parsed = m_Mapper.readValue(p_Response, p_ResultType);
                logSuccessfulPoll(parsed, p_Request, p_Response);
                return parsed;
            } catch (Exception ex) {
                LogHelper.error(LOG, "Exception while parsing poll response", ex);
                logParseFailurePoll(p_Request, p_Response);
                return parseResponseLenient(p_Response, p_ResultType);
            }
        }

        /**
         * Tries to parse the poll response as UTF-8 and replacing invalid characters
         * with the unicode replacement character.
         *
         * @param p_Response the retrieved response
         * @param p_ResultType the result type.
         *
         * @return the parsed response.
         * @throws Exception if the response cannot be parsed.
         */
        protected <T> T parseResponseLenient(byte[] p_Response, Class<T> p_ResultType) throws Exception {
            LOG.warn("Trying to parse in lenient mode.");

            // Decoding the bytes through a String replaces malformed UTF-8 sequences with the
            // replacement character, so a reply that failed only because of bad encoding can parse
            // on the second try.
            String response = new String(p_Response, "UTF-8");

            LOG.warn("Repaired characters:\n" + RepairAnalyzer.listUtf8Repairs(response, 30));

            try {
                return m_Mapper.readValue(response, p_ResultType);
            } catch (Exception ex) {
                String iterationToken = extractIterationToken(response);
                if (iterationToken == null) {
                    LOG.warn("Could not extract iteration token from response");
                } else {
                    LOG.warn("Extracted iteration token [" + iterationToken + "]");
                }
                // The token, possibly null, travels in the exception so that handleError can store
                // it on the node.
                throw new InvalidJsonResponseException(iterationToken, ex);
            }
        }

        /**
         * Handles an error in polling.
         */
        private void handleError(Exception p_Ex) {
            LogHelper.warn(LOG, "Error in " + m_PollStats.getPollInfo(), p_Ex);

            // Only one level of cause is checked. A ConnectException thrown directly has no cause,
            // so it is tested itself and still counts as a connect error.
            Throwable cause = p_Ex.getCause();
            if (cause == null) {
                cause = p_Ex;
            }

            if ((cause instanceof ConnectException)
                || (cause instanceof SocketException)
                || (cause instanceof UnknownHostException)
                || (cause instanceof ProtocolException)) {
                m_Datastore.pollFailed(new PollFailure(m_Node,
                                                       PollFailure.FailureType.CONNECT_ERROR,
                                                       "" + cause));
            } else {
                // Record the iteration token at the time of failure in case the error was caused
                // by invalid JSON and we were able to extract the iteration token.
                if (p_Ex instanceof InvalidJsonResponseException) {
                    // A null extracted token is stored too, which makes the next poll start again
                    // from CURRENT_POSITION.
                    m_Node.setSessionIterationToken(((InvalidJsonResponseException)p_Ex).getIterationToken());
                }
                m_Datastore.pollFailed(new PollFailure(m_Node,
                                                       PollFailure.FailureType.API_ERROR,
                                                       "" + cause));
            }
        }

        /**
         * Handles the session info result.
         *
         * @param p_Result the result container.
         * @param p_SessionInfo the list of session info elements.
         */
        private void handleResult(QueryResult p_Result, ArrayList<SessionInfo> p_SessionInfo, ArrayList<FileTransferInfo> p_FileTransferInfo) throws PersistenceException {
            // The token is saved before the empty check, so even a reply with no session or
            // transfer lists moves the node's position forward.
            m_Node.setSessionIterationToken(p_Result.getIterationToken());

            // Returning here leaves the continue flag as it was.
            if (p_SessionInfo == null && p_FileTransferInfo == null) {
                return;
            }

            ArrayList<SessionStats> sessionStats = new ArrayList<SessionStats>();
            ArrayList<FileTransferStats> fileTransferStats = new ArrayList<FileTransferStats>();
            // Conversion applies the filter and the optional converter and adds the active,
            // completed and filtered counts into m_PollStats.
            DataConversion.convert(sessionStats, fileTransferStats, m_SessionStatsFilter, m_SessionStatsConverter, m_PollStats,
                                   p_SessionInfo, p_FileTransferInfo);

            // The active count comes from PollStats after conversion, so sessions removed by the
            // filter are not included in it.
            m_Node.setReportedActiveSessions(m_PollStats.getSessionsActive());

            m_PollStats.startDbProcessing();
            boolean mayContinue = m_Datastore.storeStats(sessionStats,
                                                         fileTransferStats,
                                                         m_Node,
                                                         m_PollStats);
            // Both conditions must hold. For example, 40 remaining results with mayContinue false
            // stops the loop, and so does 0 remaining with mayContinue true.
            m_PollStats.setContinuePolling(mayContinue && p_Result.getRemainingResultCount() > 0);
        }

        /**
         * Logs a successful poll.
         *
         * @param p_ParsedResponse the parsed response.
         * @param p_RequestEntity the request entity.
         * @param p_Response the poll response.
         */
        private void logSuccessfulPoll(Object p_ParsedResponse, RequestEntity p_RequestEntity, byte[] p_Response) {
            // With ALL, session and info replies are written only when their result count is above
            // zero, and any other message type is always written.
            if (m_Config.getPollLoggingAction() == StatsCollectorConfig.PollLoggingAction.ALL) {
                if (p_ParsedResponse instanceof SessionInfoResultMessage) {

                    SessionInfoResultMessage res = (SessionInfoResultMessage)p_ParsedResponse;
                    if (res.getSessionInfoResult().getResultCount() > 0) {
                        logPoll(p_RequestEntity, p_Response);
                    }

                } else if (p_ParsedResponse instanceof InfoResultMessage) {

                    InfoResultMessage res = (InfoResultMessage)p_ParsedResponse;
                    if (res.getInfoResult().getResultCount() > 0) {
                        logPoll(p_RequestEntity, p_Response);
                    }

                } else {
                    logPoll(p_RequestEntity, p_Response);
                }
            }
        }

        /**
         * Logs a poll with invalid JSON.
         *
         * @param p_RequestEntity the request entity.
         * @param p_Response the response.
         */
        private void logParseFailurePoll(RequestEntity p_RequestEntity, byte[] p_Response) {
            // PARSE_FAILURES and FAILURES both write unparsable replies, while only FAILURES also
            // writes non-OK HTTP replies through logFailurePoll.
            if (m_Config.getPollLoggingAction() == StatsCollectorConfig.PollLoggingAction.PARSE_FAILURES ||
                m_Config.getPollLoggingAction() == StatsCollectorConfig.PollLoggingAction.FAILURES) {
                logPoll(p_RequestEntity, p_Response);
            }
        }

        /**
         * Logs a failure poll.
         *
         * @param p_RequestEntity the request entity.
         * @param p_Response the response.
         */
        private void logFailurePoll(RequestEntity p_RequestEntity, byte[] p_Response) {
            if (m_Config.getPollLoggingAction() == StatsCollectorConfig.PollLoggingAction.FAILURES) {
                logPoll(p_RequestEntity, p_Response);
            }
        }

        /**
         * Writes the poll request and response to a file in the log folder.
         *
         * @param p_RequestEntity the request entity.
         * @param p_Response the response.
         */
        private void logPoll(RequestEntity p_RequestEntity, byte[] p_Response) {
            FileOutputStream fos = null;
            try {
                long now = System.currentTimeMillis();
                // The name joins the formatted date, "T", the time with ':' replaced by '.', and
                // the poll sequence, so each request of a loop gets its own file. For example, a
                // time formatted as 12:30:05 appears as 12.30.05.
                File f = new File(m_ApplicationPaths.getLogFolderPath(),
                                  DateCache.DEFAULT.formatDate(now) +
                                  "T" +
                                  TimeCache.DEFAULT.formatTime(now).replace(':', '.') +
                                  "_poll_" +
                                  m_PollStats.getPollSequence() +
                                  ".bin");
                // The log folder is created if it does not exist yet.
                f.getParentFile().mkdirs();
                fos = new FileOutputStream(f);
                fos.write("Request\n".getBytes("UTF-8"));
                p_RequestEntity.writeRequest(fos);
                fos.write("\n\nResponse\n".getBytes("UTF-8"));
                fos.write(p_Response);
            } catch (Exception ex) {
                LOG.warn("Cannot log poll request/response: " + ex);
            } finally {
                IoHelper.close(fos);
            }
        }
    }

    @Override
    public List<SolrafenNode.NodeType> getSupportedNodeTypes() {
        List<SolrafenNode.NodeType> nodeTypes = new ArrayList<SolrafenNode.NodeType>();
        // GEN3 is the only node type this poller accepts.
        nodeTypes.add(SolrafenNode.NodeType.GEN3);

        return nodeTypes;
    }
}
