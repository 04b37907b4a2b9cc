/*
 * Stores and loads transfer session statistics rows in the fasp_stats table for concrete
 * subclasses. The insert, update and updateModInfo methods each prepare their statement once, on
 * the first call, against the shared m_DbTx, then bind a Stats object's fields in a fixed column
 * order. Insert and update retry once with a BMP-only string converter when the database rejects
 * the text. Reading goes the other way: a subclass selects getLoadCols under the alias stats and
 * hands the row to read. The static column widths that truncate relies on come from
 * initializeStringLength, which must run first.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.data.RatePolicy;
import com.solrafen.statscollector.data.SessionStatus;
import com.solrafen.statscollector.data.Stats;
import com.solrafen.statscollector.data.Transport;
import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class AbstractStatsDb
{
    public AbstractStatsDb(DbTx p_DbTx, SqlExceptionHelper p_SqlExceptionHelper)
    {
        m_DbTx = p_DbTx;
        m_SqlExceptionHelper = p_SqlExceptionHelper;
    }

    /**
     * Adds one row for p_Stats and writes the generated id back into it with setStatsId; a null
     * p_Stats does nothing. Status, transport and rate policy must be non-null because toString is
     * called on each.
     */
    protected void insert(Stats p_Stats) throws SQLException {
	if (p_Stats == null) { return; }
	ensureInsertStatement();
        // Strings are first sent unchanged; only the retry path swaps in the BMP converter, so
        // well-formed text is never altered.
        Function<String,String> converter = Functions.identity();
        // At most two passes: the first with the identity converter and, only after error 1366, a
        // second with the BMP converter; every other exit is a break.
        for (int attempt = 0; attempt < 2; attempt++)
        {
            try
            {
                // Parameter positions must follow the cols array in ensureInsertStatement exactly,
                // since binding is positional; adding a column means editing both lists in step.
                int idx = 1;
	        m_InsertStmt.setLong(idx++, p_Stats.getSeqnoCreated());
	        m_InsertStmt.setLong(idx++, p_Stats.getSeqnoModified());
	        m_InsertStmt.setString(idx++, converter.apply(p_Stats.getStatus().toString()));
	        m_InsertStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getStartDate()));
	        m_InsertStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getEndDate()));
	        m_InsertStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
	        m_InsertStmt.setString(idx++, converter.apply(p_Stats.getTransport().toString()));
	        m_InsertStmt.setInt(idx++, p_Stats.getFilesComplete());
	        m_InsertStmt.setInt(idx++, p_Stats.getFilesFailed());
	        m_InsertStmt.setInt(idx++, p_Stats.getFilesAttempted());
	        m_InsertStmt.setInt(idx++, p_Stats.getFilesSkipped());
	        m_InsertStmt.setLong(idx++, p_Stats.getBytesWritten());
	        m_InsertStmt.setLong(idx++, p_Stats.getBytesTransferred());
	        m_InsertStmt.setLong(idx++, p_Stats.getBytesLost());
	        m_InsertStmt.setLong(idx++, p_Stats.getElapsed());
	        m_InsertStmt.setInt(idx++, p_Stats.getErrorCode());
	        // The description is converted before truncation, so the width check applies to the
	        // text that is actually stored.
	        m_InsertStmt.setString(idx++, truncate(StringColumns.ERR_DESC,converter.apply(p_Stats.getErrorDescription())));
	        m_InsertStmt.setLong(idx++, p_Stats.getExpectedByteCount());
	        m_InsertStmt.setInt(idx++, p_Stats.getExpectedFileCount());
	        m_InsertStmt.setInt(idx++, p_Stats.getExpectedDirCount());
	        m_InsertStmt.setInt(idx++, p_Stats.getNetworkDelay());
	        m_InsertStmt.setLong(idx++, p_Stats.getMinimumRate());
	        m_InsertStmt.setLong(idx++, p_Stats.getTargetRate());
	        m_InsertStmt.setString(idx++, converter.apply(p_Stats.getRatePolicy().toString()));
	        m_InsertStmt.executeUpdate();
                // The statement was prepared with RETURN_GENERATED_KEYS, so the first column of
                // the first key row is the new id.
                ResultSet rs = m_InsertStmt.getGeneratedKeys();
                if (!rs.next()) 
                {
                    throw new SQLException("Failed to retrieve id of last insertion");
                }
	        p_Stats.setStatsId(rs.getLong(1));
                break;
            }
            catch (SQLException ex)
            {
                // The converter swap is allowed only on the first pass; a 1366 on the second pass,
                // or any other error code, falls through to the exception helper.
                if (attempt == 0 && ex.getErrorCode() == 1366)
                {
                   // Invalid utf8 characters detected
                   // Last resort: apply converter that only allows characters up to the BMP max codepoint
                   converter = UnicodeBMPConverter.DEFAULT;
                   continue;
                }
                // Whether this throws or swallows is decided by SqlExceptionHelper; either way the
                // loop ends and no further attempt is made.
                m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                break;
            }
        }
    } 

    /**
     * Rewrites the mutable columns of the row whose id is p_Stats.getStatsId(); seq_created and
     * started_at are left untouched. Retry and error handling match insert.
     */
    protected void update(Stats p_Stats) throws SQLException {
	if (p_Stats == null) { return; }
	ensureUpdateStatement();
        Function<String,String> converter = Functions.identity();
        for (int attempt = 0; attempt < 2; attempt++)
        {
            try
            {
                int idx = 1;
	        m_UpdateStmt.setLong(idx++, p_Stats.getSeqnoModified());
	        m_UpdateStmt.setString(idx++, converter.apply(p_Stats.getStatus().toString()));
	        m_UpdateStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getEndDate()));
	        m_UpdateStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
	        m_UpdateStmt.setString(idx++, converter.apply(p_Stats.getTransport().toString()));
	        m_UpdateStmt.setInt(idx++, p_Stats.getFilesComplete());
	        m_UpdateStmt.setInt(idx++, p_Stats.getFilesFailed());
	        m_UpdateStmt.setInt(idx++, p_Stats.getFilesAttempted());
	        m_UpdateStmt.setInt(idx++, p_Stats.getFilesSkipped());
	        m_UpdateStmt.setLong(idx++, p_Stats.getBytesWritten());
	        m_UpdateStmt.setLong(idx++, p_Stats.getBytesTransferred());
	        m_UpdateStmt.setLong(idx++, p_Stats.getBytesLost());
	        m_UpdateStmt.setLong(idx++, p_Stats.getElapsed());
	        m_UpdateStmt.setInt(idx++, p_Stats.getErrorCode());
	        m_UpdateStmt.setString(idx++, truncate(StringColumns.ERR_DESC,converter.apply(p_Stats.getErrorDescription())));
	        m_UpdateStmt.setLong(idx++, p_Stats.getExpectedByteCount());
	        m_UpdateStmt.setInt(idx++, p_Stats.getExpectedFileCount());
	        m_UpdateStmt.setInt(idx++, p_Stats.getExpectedDirCount());
	        m_UpdateStmt.setInt(idx++, p_Stats.getNetworkDelay());
	        m_UpdateStmt.setLong(idx++, p_Stats.getMinimumRate());
	        m_UpdateStmt.setLong(idx++, p_Stats.getTargetRate());
	        m_UpdateStmt.setString(idx++, converter.apply(p_Stats.getRatePolicy().toString()));
	        // The id is bound last because ensureUpdateStatement appends " where id = ?" after the
	        // SET placeholders.
	        m_UpdateStmt.setLong(idx++, p_Stats.getStatsId());
	        m_UpdateStmt.executeUpdate();
                break;
            }
            catch (SQLException ex)
            {
                if (attempt == 0 && ex.getErrorCode() == 1366)
                {
                   // Invalid utf8 characters detected
                   // Last resort: apply converter that only allows characters up to the BMP max codepoint
                   converter = UnicodeBMPConverter.DEFAULT;
                   continue;
                }
                m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                break;
            }
        }
    }

    /**
     * Touches only seq_modified and updated_at for an existing row. Unlike insert and update there
     * is no retry and no exception helper, so any SQLException reaches the caller.
     */
    protected void updateModInfo(Stats p_Stats) throws SQLException {
	if (p_Stats == null) { return; }
	ensureUpdateModInfoStatement();
	int idx = 1;
	m_UpdateModInfoStmt.setLong(idx++, p_Stats.getSeqnoModified());
	m_UpdateModInfoStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
	m_UpdateModInfoStmt.setLong(idx++, p_Stats.getStatsId());
	m_UpdateModInfoStmt.executeUpdate();
    }

    /**
     * Prepares the insert lazily once per instance and reuses it; the statement belongs to m_DbTx,
     * so this object must not outlive that transaction handle.
     */
    private void ensureInsertStatement() throws SQLException {
        if (m_InsertStmt == null) {
            String[] cols = new String[]{
	        "seq_created",
	        "seq_modified",
	        "status",
	        "started_at",
	        "stopped_at",
	        "updated_at",
	        "transport",
	        "files_complete",
	        "files_failed",
	        "files_attempted",
	        "files_skipped",
	        "bytes_written",
	        "bytes_transferred",
	        "bytes_lost",
	        "elapsed_usec",
	        "err_code",
	        "err_desc",
	        "bytes_pretransfer",
	        "files_pretransfer",
	        "dirs_pretransfer",
	        "network_delay",
	        "minimum_rate",
	        "target_rate",
	        "policy",
            };
            m_InsertStmt = m_DbTx.prepareStatement(JdbcHelper.createInsertQuery("fasp_stats", cols), Statement.RETURN_GENERATED_KEYS);
        }
    }

    private void ensureUpdateStatement() throws SQLException {
        if (m_UpdateStmt == null) {
            String[] cols = new String[]{
	        "seq_modified",
	        "status",
	        "stopped_at",
	        "updated_at",
	        "transport",
	        "files_complete",
	        "files_failed",
	        "files_attempted",
	        "files_skipped",
	        "bytes_written",
	        "bytes_transferred",
	        "bytes_lost",
	        "elapsed_usec",
	        "err_code",
	        "err_desc",
	        "bytes_pretransfer",
	        "files_pretransfer",
	        "dirs_pretransfer",
	        "network_delay",
	        "minimum_rate",
	        "target_rate",
	        "policy",
            };
            // The WHERE clause is appended to the generated SET query, making id the last
            // parameter after the 22 listed columns.
            m_UpdateStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_stats", cols) + " where id = ?");
        }
    }

    private void ensureUpdateModInfoStatement() throws SQLException {
        if (m_UpdateModInfoStmt == null) {
            String[] cols = new String[]{
	        "seq_modified",
	        "updated_at",
            };
            m_UpdateModInfoStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_stats", cols) + " where id = ?");
        }
    }


    /**
     * Fills p_Stats from 25 consecutive columns starting at p_Idx, in the same order as
     * getLoadCols. For example, p_Idx 1 reads columns 1 to 25. The Integer is copied into a local,
     * so the caller must add 25 itself to find the next column.
     */
    protected static void read(Stats p_Stats, Integer p_Idx, ResultSet p_Rs) throws SQLException {
	int idx = p_Idx;
	p_Stats.setStatsId(p_Rs.getLong(idx++));
	p_Stats.setSeqnoCreated(p_Rs.getLong(idx++));
	p_Stats.setSeqnoModified(p_Rs.getLong(idx++));
	p_Stats.setStatus(SessionStatus.getSessionStatus(p_Rs.getString(idx++)));
	p_Stats.setStartDate(p_Rs.getTimestamp(idx++));
	p_Stats.setEndDate(p_Rs.getTimestamp(idx++));
	p_Stats.setUpdatedAt(p_Rs.getTimestamp(idx++));
	p_Stats.setTransport(Transport.getTransport(p_Rs.getString(idx++)));
	p_Stats.setFilesComplete(p_Rs.getInt(idx++));
	p_Stats.setFilesFailed(p_Rs.getInt(idx++));
	p_Stats.setFilesAttempted(p_Rs.getInt(idx++));
	p_Stats.setFilesSkipped(p_Rs.getInt(idx++));
	p_Stats.setBytesWritten(p_Rs.getLong(idx++));
	p_Stats.setBytesTransferred(p_Rs.getLong(idx++));
	p_Stats.setBytesLost(p_Rs.getLong(idx++));
	p_Stats.setElapsed(p_Rs.getLong(idx++));
	p_Stats.setErrorCode(p_Rs.getInt(idx++));
	p_Stats.setErrorDescription(p_Rs.getString(idx++));
	p_Stats.setExpectedByteCount(p_Rs.getLong(idx++));
	p_Stats.setExpectedFileCount(p_Rs.getInt(idx++));
	p_Stats.setExpectedDirCount(p_Rs.getInt(idx++));
	p_Stats.setNetworkDelay(p_Rs.getInt(idx++));
	p_Stats.setMinimumRate(p_Rs.getLong(idx++));
	p_Stats.setTargetRate(p_Rs.getLong(idx++));
	p_Stats.setRatePolicy(RatePolicy.getRatePolicy(p_Rs.getString(idx++)));
    }

    /**
     * Returns id followed by the 24 data columns, all qualified with the alias stats, so the
     * caller's query must alias fasp_stats as stats.
     */
    protected static String getLoadCols() {
        return 
	"stats.id," +
	" stats.seq_created," +
	" stats.seq_modified," +
	" stats.status," +
	" stats.started_at," +
	" stats.stopped_at," +
	" stats.updated_at," +
	" stats.transport," +
	" stats.files_complete," +
	" stats.files_failed," +
	" stats.files_attempted," +
	" stats.files_skipped," +
	" stats.bytes_written," +
	" stats.bytes_transferred," +
	" stats.bytes_lost," +
	" stats.elapsed_usec," +
	" stats.err_code," +
	" stats.err_desc," +
	" stats.bytes_pretransfer," +
	" stats.files_pretransfer," +
	" stats.dirs_pretransfer," +
	" stats.network_delay," +
	" stats.minimum_rate," +
	" stats.target_rate," +
	" stats.policy";
    }

    /**
     * Uses the same stats alias as getLoadCols so callers can join other tables on the stats row
     * id.
     */
    protected static String getJoinCol() {
        return "stats.id";
    }

    /**
     * Loads the column widths that truncate uses. Must run before any insert or update that stores
     * err_desc.
     */
    public static void initializeStringLength(DbTx p_DbTx) throws SQLException
    {
        Statement stmt = p_DbTx.createStatement();
        // The condition 1<0 is always false, so no rows come back, but the result set metadata
        // still describes the column.
        ResultSet rs = stmt.executeQuery("select err_desc from fasp_stats where 1<0");
        ResultSetMetaData rsmd = rs.getMetaData();
        // Select column i+1 fills enum ordinal i, so the selected columns must stay in
        // StringColumns order.
        for (int i=0; i<s_ColumnLen.length; i++)
        {
            s_ColumnLen[i] = rsmd.getColumnDisplaySize(i+1);
        }
        JdbcHelper.close(rs);
    }

    /**
     * Each constant's ordinal indexes s_ColumnLen; adding a constant requires adding its column,
     * in the same position, to the query in initializeStringLength.
     */
    private static enum StringColumns {
        ERR_DESC
    }

    /**
     * Static and shared by all instances; every width stays 0 until initializeStringLength runs,
     * so any non-empty value would be cut to length zero.
     */
    private static int[] s_ColumnLen = new int[StringColumns.values().length];

    /**
     * Cuts a value longer than the column's display size to its first width chars; null and
     * shorter values pass unchanged. For example, with a width of 255 a 300-char description keeps
     * chars 0 to 254. Length is counted in Java chars.
     */
    private static String truncate(StringColumns p_Col, String p_Val)
    {
        if (p_Val != null && p_Val.length() > s_ColumnLen[p_Col.ordinal()])
        {
            return p_Val.substring(0, s_ColumnLen[p_Col.ordinal()]);
        }
        return p_Val;
    }

    protected final DbTx m_DbTx;
    protected final SqlExceptionHelper m_SqlExceptionHelper;
    /**
     * Lazily prepared by the ensure methods and kept for reuse; each is null until its first use.
     */
    private PreparedStatement m_InsertStmt;
    private PreparedStatement m_UpdateStmt;
    private PreparedStatement m_UpdateModInfoStmt;
}
