/*
 * Writes each REST query and its reply to the debug log as JSON. newQuery records the query type
 * and the start time and prints the filter. response prints the result and the time since the last
 * newQuery, then returns the result's iteration token. The two calls are expected to pair up,
 * because the type and start time are kept in fields between them. All text passes through
 * LogWriter, which turns each println into one debug message.
 */
package com.solrafen.statscollector.nodepoller.rest;

import com.solrafen.statscollector.nodepoller.QueryType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * QueryLogger class, for logging the REST API session info queries and
 * responses.
 */
public class QueryLogger {
    private static final Logger LOG = LoggerFactory.getLogger(QueryLogger.class);
    private final PrintWriter m_Writer = new LogWriter();
    private final ObjectMapper m_Mapper = new ObjectMapper();
    private long m_Start;
    private long m_End;
    private QueryType m_QueryType;

    public QueryLogger() {
        // Null fields are left out and camel-case property names become lower case with
        // underscores, so the logged JSON uses the same names as the REST messages.
        m_Mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        m_Mapper.setPropertyNamingStrategy(PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);
    }

    public void newQuery(QueryType p_QueryType, SessionFilter p_Filter) {
        m_QueryType = p_QueryType;
        m_Writer.print(">> (" + m_QueryType + ") ");
        print(p_Filter);
        m_Writer.println();
        m_Writer.flush();
        // The start time is taken after the query is logged, so the logging itself is not counted
        // in the reported execution time.
        m_Start = System.currentTimeMillis();
    }

    public String response(QueryResult p_Result) {
        m_End = System.currentTimeMillis();
        m_Writer.print("<< (" + m_QueryType + ") ");
        print(p_Result);
        printTrailer();
        // A null result is printed as "null" and gives a null token rather than throwing.
        return p_Result == null ? null : p_Result.getIterationToken();
    }

    public void error(Exception p_Ex) {
        m_Writer.println("Query call failed:");
        // printStackTrace ends every trace line with println, so each line of the trace becomes
        // its own debug message.
        p_Ex.printStackTrace(m_Writer);
        m_Writer.println();
        m_Writer.flush();
    }

    private void printTrailer() {
        m_Writer.println();
        // For example, a start of 1000 and an end of 1250 print "Execution time: 250ms".
        m_Writer.println("Execution time: " + (m_End - m_Start) + "ms");
        m_Writer.println();
        m_Writer.flush();
    }

    /**
     * A bean that fails to serialize is reported inline instead of throwing, so logging cannot
     * abort a poll.
     */
    private void print(Object p_JsonBean) {
        if (p_JsonBean == null) {
            m_Writer.print("null");
            return;
        }

        try {
            m_Writer.print(m_Mapper.writeValueAsString(p_JsonBean));
        } catch (Exception ex) {
            m_Writer.print("Can't write object, class [" + p_JsonBean.getClass() + "]: " + ex);
        }
    }

    /**
     * Writer for printing log lines.
     */
    private static class LogWriter extends PrintWriter {
        /**
         * Field initializers run after the super constructor, so "out" is already the StringWriter
         * made by createLineBuffer.
         */
        private StringWriter m_LineBuffer = (StringWriter)out;

        public LogWriter() {
            // The constructor argument is built by a static method because no instance field
            // exists yet when super runs.
            super(createLineBuffer());
        }

        private static Writer createLineBuffer() {
            return new StringWriter();
        }

        @Override
        public void println() {
            // Holding the writer's lock keeps prints from another thread out of a buffer while it
            // is being emitted and swapped.
            synchronized(lock) {
                // The buffer is emitted only when debug is on, but it is replaced either way, so
                // text never builds up.
                if (LOG.isDebugEnabled()) {
                    LOG.debug(m_LineBuffer.toString());
                }
                // Both the field and the inherited out must point at the new buffer; later prints
                // go to out, and the next println reads the field.
                m_LineBuffer = new StringWriter();
                out = m_LineBuffer;
            }
        }
    }
}
