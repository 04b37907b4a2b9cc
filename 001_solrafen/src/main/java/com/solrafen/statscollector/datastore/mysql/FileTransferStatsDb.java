/*
 * Reads and writes rows of the fasp_files table for FileTransferStats objects. The instance
 * methods insert or update rows through statements that are prepared on first use and then rebound
 * on every call. Each bind sequence follows the column array of the matching ensure method. String
 * values are cut to per-column widths kept in a static array, which initializeStringLength fills
 * from the table's metadata. That method must run before any write or keyed load, because until
 * then every width is 0. The static load methods read rows back, either all of them or those
 * matching given transfer and file ids.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.data.ChecksumType;
import com.solrafen.statscollector.data.FileStatus;
import com.solrafen.statscollector.data.FileTransferStats;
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
 * Statements are prepared through the DbTx given at construction and kept for the instance's
 * lifetime, so one instance is tied to that DbTx.
 */
public class FileTransferStatsDb
{

    //
    // Instance Members
    //

    private final DbTx                      m_DbTx;
    /**
     * Every write method sends its final failure here, and the helper either swallows it or
     * rethrows it to the caller.
     */
    private final SqlExceptionHelper        m_SqlExceptionHelper;

    /**
     * Null until the matching write method first runs its ensure method; after that it is reused
     * with fresh parameters on each call.
     */
    private PreparedStatement               m_InsertStmt;
    private PreparedStatement               m_UpdateAllStmt;
    private PreparedStatement               m_UpdatePathInfoStmt;
    private PreparedStatement               m_UpdateBytesProcessedStmt;


    //
    // Constants
    //

    private enum StringColumns
    {
        /**
         * Ordinals index s_ColumnLen, so this order must match the column order of the select in
         * initializeStringLength: the width for ordinal i comes from result column i+1.
         */
        FILE_ID,
        TRANSFER_ID,
        SESSION_ID,
        CLIENT_PATH,
        SERVER_PATH,
        ERR_DESC,
        CHECKSUM
    }

    //
    // Static Members
    //

    private static int[]			    s_ColumnLen = new int[StringColumns.values().length];

    //
    // Static Private Methods
    //

    private static String truncate(StringColumns p_Col, String p_Val)
    {
        // Null passes through unchanged; a longer value keeps only its first width characters,
        // e.g. a width of 36 and a 40-character id keep characters 0 to 35. While the widths are
        // still 0, any non-empty value is cut to an empty string.
        if (p_Val != null && p_Val.length() > s_ColumnLen[p_Col.ordinal()])
            return p_Val.substring(0, s_ColumnLen[p_Col.ordinal()]);
        return p_Val;
    }


    //
    // Public Constructors
    //

    public FileTransferStatsDb(DbTx p_DbTx,  SqlExceptionHelper p_SqlExceptionHelper)
    {
        m_DbTx = p_DbTx;
        m_SqlExceptionHelper = p_SqlExceptionHelper;
    }

    //
    // Public Methods
    //

    public void insert(FileTransferStats p_Stats, Datastore.OpStats p_OpStats)
            throws SQLException
    {
        // A null argument is a no-op and nothing is counted.
        if (p_Stats == null)
            return;

        ensureInsertStatement();
        // The first pass sends strings as they are.
        Function<String, String> converter = Functions.identity();
        // At most two passes are made: pass 0 with the raw strings, and pass 1 only after error
        // 1366, with every string converted.
        for (int i=0; i<2; i++)
        {
            try
            {
                // Bind order must follow the cols array in ensureInsertStatement exactly, which is
                // 23 placeholders from seq_created to bytes_processed.
                int idx = 1;
                m_InsertStmt.setLong(idx++, p_Stats.getSeqnoCreated());
                m_InsertStmt.setLong(idx++, p_Stats.getSeqnoModified());
                m_InsertStmt.setString(idx++, truncate(StringColumns.FILE_ID, converter.apply(p_Stats.getFileId())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.TRANSFER_ID, converter.apply(p_Stats.getTransferId())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SESSION_ID, converter.apply(p_Stats.getSessionUUID())));
                m_InsertStmt.setInt(idx++, p_Stats.getSessionCount());
                // Status and checksum type are neither truncated nor null-checked, so a null
                // getStatus() or getChecksumType() throws NullPointerException, which the
                // SQLException handler does not catch.
                m_InsertStmt.setString(idx++, converter.apply(p_Stats.getStatus().toString()));
                m_InsertStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getStartDate()));
                m_InsertStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getEndDate()));
                m_InsertStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
                m_InsertStmt.setString(idx++, truncate(StringColumns.CLIENT_PATH, converter.apply(p_Stats.getClientPath())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SERVER_PATH, converter.apply(p_Stats.getServerPath())));
                m_InsertStmt.setLong(idx++, p_Stats.getSize());
                m_InsertStmt.setLong(idx++, p_Stats.getStartOffset());
                m_InsertStmt.setLong(idx++, p_Stats.getBytesWritten());
                m_InsertStmt.setLong(idx++, p_Stats.getBytesContiguous());
                m_InsertStmt.setLong(idx++, p_Stats.getBytesLost());
                m_InsertStmt.setLong(idx++, p_Stats.getElapsed());
                m_InsertStmt.setInt(idx++, p_Stats.getErrorCode());
                m_InsertStmt.setString(idx++, truncate(StringColumns.ERR_DESC, converter.apply(p_Stats.getErrorDescription())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.CHECKSUM, converter.apply(p_Stats.getChecksum())));
                m_InsertStmt.setString(idx++, converter.apply(p_Stats.getChecksumType().toString()));
                m_InsertStmt.setLong(idx++, p_Stats.getBytesProcessed());
                m_InsertStmt.executeUpdate();

                // Reached only when executeUpdate did not throw, so an error that the helper
                // swallows leaves the counter unchanged.
                if (p_OpStats != null)
                    p_OpStats.incFileTransfersInserted(1);
            }
            catch (SQLException ex)
            {
                // MySQL error 1366 is the incorrect-string-value error. On the first pass only,
                // the code switches every string to UnicodeBMPConverter.DEFAULT and rebinds all
                // parameters. A second 1366 or any other code goes to the helper.
                if (i==0 && ex.getErrorCode() == 1366)
                {
                    converter = UnicodeBMPConverter.DEFAULT;
                    continue;
                }

                // If the helper returns instead of throwing, control falls through to the break
                // and the method returns normally.
                m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
            }

            // Reached after a success or a swallowed error; only the 1366 path skips it by way of
            // continue.
            break;
        }
    }

    /**
     * Rewrites every mutable column of an existing row, using the same two-pass 1366 retry as
     * insert. It leaves file_id, transfer_id and seq_created untouched.
     */
    public void update(FileTransferStats p_Stats, Datastore.OpStats p_OpStats)
            throws SQLException
    {
        if (p_Stats == null)
            return;

        ensureUpdateAllStatement();
        Function<String, String> converter = Functions.identity();
        for (int i=0; i<2; i++)
        {
            try
            {
                // Twenty set-column values in the order of ensureUpdateAllStatement, followed by
                // the row id for the trailing where clause.
                int idx = 1;
                m_UpdateAllStmt.setLong(idx++, p_Stats.getSeqnoModified());
                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.SESSION_ID, converter.apply(p_Stats.getSessionUUID())));
                m_UpdateAllStmt.setInt(idx++, p_Stats.getSessionCount());
                m_UpdateAllStmt.setString(idx++, converter.apply(p_Stats.getStatus().toString()));
                m_UpdateAllStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getStartDate()));
                m_UpdateAllStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getEndDate()));
                m_UpdateAllStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.CLIENT_PATH, converter.apply(p_Stats.getClientPath())));
                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.SERVER_PATH, converter.apply(p_Stats.getServerPath())));
                m_UpdateAllStmt.setLong(idx++, p_Stats.getSize());
                m_UpdateAllStmt.setLong(idx++, p_Stats.getStartOffset());
                m_UpdateAllStmt.setLong(idx++, p_Stats.getBytesWritten());
                m_UpdateAllStmt.setLong(idx++, p_Stats.getBytesContiguous());
                m_UpdateAllStmt.setLong(idx++, p_Stats.getBytesLost());
                m_UpdateAllStmt.setLong(idx++, p_Stats.getElapsed());
                m_UpdateAllStmt.setInt(idx++, p_Stats.getErrorCode());
                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.ERR_DESC, converter.apply(p_Stats.getErrorDescription())));
                m_UpdateAllStmt.setString(idx++, truncate(StringColumns.CHECKSUM, converter.apply(p_Stats.getChecksum())));
                m_UpdateAllStmt.setString(idx++, converter.apply(p_Stats.getChecksumType().toString()));
                m_UpdateAllStmt.setLong(idx++, p_Stats.getBytesProcessed());
                // The stats must already carry the row's id, for instance one copied in by
                // load(List, Statement); the update matches on that id alone.
                m_UpdateAllStmt.setLong(idx++, p_Stats.getId());

                m_UpdateAllStmt.executeUpdate();

                if (p_OpStats != null)
                    p_OpStats.incFileTransfersUpdated(1);
            }
            catch (SQLException ex)
            {
                if (i==0 && ex.getErrorCode() == 1366)
                {
                    converter = UnicodeBMPConverter.DEFAULT;
                    continue;
                }

                m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
            }

            break;
        }
    }

    /**
     * Updates only seq_modified, updated_at and the two paths of the row with the given id, with
     * the same retry on error 1366 as update.
     */
    public void updatePathInfo(FileTransferStats p_Stats, Datastore.OpStats p_OpStats)
            throws SQLException
    {
        if (p_Stats == null)
            return;

        ensureUpdatePathInfoStatement();
        Function<String,String> converter = Functions.identity();

        for (int i=0; i<2; i++)
        {
            try
            {
                // Four set-column values in the order of ensureUpdatePathInfoStatement, then the
                // id for the where clause.
                int idx=1;
                m_UpdatePathInfoStmt.setLong(idx++, p_Stats.getSeqnoModified());
                m_UpdatePathInfoStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
                m_UpdatePathInfoStmt.setString(idx++, truncate(StringColumns.CLIENT_PATH, converter.apply(p_Stats.getClientPath())));
                m_UpdatePathInfoStmt.setString(idx++, truncate(StringColumns.SERVER_PATH, converter.apply(p_Stats.getServerPath())));
                m_UpdatePathInfoStmt.setLong(idx++, p_Stats.getId());

                m_UpdatePathInfoStmt.executeUpdate();

                if (p_OpStats != null)
                    p_OpStats.incFileTransfersUpdated(1);
            }
            catch (SQLException ex)
            {
                if (i==0 && ex.getErrorCode() == 1366)
                {
                    converter = UnicodeBMPConverter.DEFAULT;
                    continue;
                }

                m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
            }

            break;
        }
    }

    /**
     * Binds no strings, so there is no 1366 retry: any failure goes straight to the helper.
     */
    public void updateBytesProcessed(FileTransferStats p_Stats, Datastore.OpStats p_OpStats)
            throws SQLException
    {
        if (p_Stats == null)
            return;

        ensureUpdateBytesProcessedStatement();
        try
        {
            int idx=1;
            m_UpdateBytesProcessedStmt.setLong(idx++, p_Stats.getSeqnoModified());
            m_UpdateBytesProcessedStmt.setTimestamp(idx++, JdbcHelper.toTimestamp(p_Stats.getUpdatedAt()));
            m_UpdateBytesProcessedStmt.setLong(idx++, p_Stats.getBytesProcessed());
            m_UpdateBytesProcessedStmt.setLong(idx++, p_Stats.getId());

            m_UpdateBytesProcessedStmt.executeUpdate();

            if (p_OpStats != null)
                p_OpStats.incFileTransfersUpdated(1);
        }
        catch (SQLException ex)
        {
            m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
        }
    }

    /**
     * Runs the select with no where clause, so every fasp_files row is returned; no rows gives an
     * empty list. Only the result set is closed here, and the caller keeps the Statement.
     */
    public static List<FileTransferStats> load(Statement p_Stmt)
        throws SQLException
    {
        ArrayList<FileTransferStats> fileTransferStats = new ArrayList<FileTransferStats>();
        ResultSet rs = null;
        try
        {
            rs = p_Stmt.executeQuery(getLoadQuery(null));
            while (rs.next())
            {
                fileTransferStats.add(read(rs));
            }
        }
        finally
        {
            JdbcHelper.close(rs);
        }

        return fileTransferStats;
    }

    public static void load(List<FileTransferStats> p_FileTransferStats, Statement p_Stmt)
        throws SQLException
    {
        // Returns before building SQL, so an empty list never produces a bare "where " clause.
        if (p_FileTransferStats == null || p_FileTransferStats.isEmpty())
            return;

        // Keyed by transferId + "#" + fileId as they are stored: truncated, and compared without
        // case as the database compares them. Inputs sharing both ids share one list, so one row
        // updates all of them.
        Map<String, List<FileTransferStats>> idToFile = new TreeMap<String, List<FileTransferStats>>(String.CASE_INSENSITIVE_ORDER);
        boolean first = true;
        StringBuilder where = new StringBuilder();
        where.append("where ");

        // Each input adds one parenthesis-free pair; because AND binds tighter than OR, two inputs
        // give "where transfer_id=? and file_id=? or transfer_id=? and file_id=?", which reads as
        // two separate id conditions.
        for (FileTransferStats stats : p_FileTransferStats)
        {
            // Add stats to map that maps transfer id and file id to a stats list
            // with the same transfer id and file id
            String key = truncate(StringColumns.TRANSFER_ID, stats.getTransferId())+"#"+truncate(StringColumns.FILE_ID, stats.getFileId());
            // An input whose key is already present (ignoring case) joins the existing list, but
            // the where clause still gets its own pair of parameters.
            if (idToFile.get(key) != null)
            {
                idToFile.get(key).add(stats);
            }
            else
            {
                List<FileTransferStats> list = new ArrayList<FileTransferStats>();
                list.add(stats);
                idToFile.put(key, list);
            }

            // construct where condition
            if (!first)
            {
                where.append(" or ");
            }
            else
            {
                first = false;
            }
            where.append("transfer_id=? and file_id=?");
        }

        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            // The query is prepared on the caller's statement's connection and closed in this
            // method; the caller's Statement is used only to reach that connection.
            ps = p_Stmt.getConnection().prepareStatement(getLoadQuery(where.toString()));
            int idx = 1;
            // Walks the list in the same order as the where builder, two parameters per input,
            // with the same truncation as the map keys so the bound values equal the stored ones.
            for (FileTransferStats stats : p_FileTransferStats)
            {
                ps.setString(idx++, truncate(StringColumns.TRANSFER_ID, stats.getTransferId()));
                ps.setString(idx++, truncate(StringColumns.FILE_ID, stats.getFileId()));
            }
            rs = ps.executeQuery();
            while (rs.next())
            {
                FileTransferStats dbStats = read(rs);
                // The key is rebuilt from the row's stored ids; because the map is
                // case-insensitive, it finds inputs whose ids differ from the stored ones only in
                // case.
                List<FileTransferStats> stats = idToFile.get(dbStats.getTransferId()+"#"+dbStats.getFileId());
                for (FileTransferStats stat : stats)
                {
                    // Every input sharing these ids gets the loaded row and its id, which the
                    // update methods then use in their where clauses.
                    stat.setDbFileTransferStats(dbStats);
                    stat.setId(dbStats.getId());
                }
            }
        }
        finally
        {
            // The result set is closed before its statement, and both are closed even when binding
            // or the query throws.
            JdbcHelper.close(rs);
            JdbcHelper.close(ps);
        }
    }

    private void ensureInsertStatement()
        throws SQLException
    {
        if (m_InsertStmt == null)
        {
            String[] cols =
                {"seq_created",
                    "seq_modified",
                    "file_id",
                    "transfer_id",
                    "session_id",
                    "session_count",
                    "status",
                    "started_at",
                    "stopped_at",
                    "updated_at",
                    "client_path",
                    "server_path",
                    "size",
                    "start_byte",
                    "bytes_written",
                    "bytes_contig",
                    "bytes_lost",
                    "elapsed_usec",
                    "err_code",
                    "err_desc",
                    "checksum",
                    "checksum_type",
                    "bytes_processed"};

            // The order of cols sets the placeholder order that insert binds against.
            m_InsertStmt = m_DbTx.prepareStatement(JdbcHelper.createInsertQuery("fasp_files", cols));
        }
    }

    private void ensureUpdateAllStatement()
        throws SQLException
    {
        if (m_UpdateAllStmt == null)
        {
            String[] cols =
                {"seq_modified",
                    "session_id",
                    "session_count",
                    "status",
                    "started_at",
                    "stopped_at",
                    "updated_at",
                    "client_path",
                    "server_path",
                    "size",
                    "start_byte",
                    "bytes_written",
                    "bytes_contig",
                    "bytes_lost",
                    "elapsed_usec",
                    "err_code",
                    "err_desc",
                    "checksum",
                    "checksum_type",
                    "bytes_processed"};

            // The appended where clause makes the id the last parameter, number 21.
            m_UpdateAllStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_files", cols) +
                                                      " where id = ?");
        }
    }

    private void ensureUpdatePathInfoStatement()
        throws SQLException
    {
        if (m_UpdatePathInfoStmt == null)
        {
            String[] cols =
                {"seq_modified",
                 "updated_at",
                 "client_path",
                 "server_path"};

            // Four set columns plus the id as parameter 5.
            m_UpdatePathInfoStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_files", cols) +
                                                            " where id = ?");
        }
    }

    private void ensureUpdateBytesProcessedStatement()
        throws SQLException
    {
        if (m_UpdateBytesProcessedStmt == null)
        {
            String[] cols =
                {"seq_modified",
                 "updated_at",
                 "bytes_processed"};

            // Three set columns plus the id as parameter 4.
            m_UpdateBytesProcessedStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_files", cols) +
                                                            " where id = ?");
        }
    }

    /**
     * The column order here is the positional order that read consumes, starting with id. A null
     * clause selects every row; otherwise the clause is appended after a single space.
     */
    private static String getLoadQuery(String p_WhereClause)
    {
        StringBuilder sb = new StringBuilder();

        sb.append("select ");
        sb.append("id");
        sb.append(", seq_created");
        sb.append(", seq_modified");
        sb.append(", file_id");
        sb.append(", transfer_id");
        sb.append(", session_id");
        sb.append(", session_count");
        sb.append(", status");
        sb.append(", started_at");
        sb.append(", stopped_at");
        sb.append(", updated_at");
        sb.append(", client_path");
        sb.append(", server_path");
        sb.append(", size");
        sb.append(", start_byte");
        sb.append(", bytes_written");
        sb.append(", bytes_contig");
        sb.append(", bytes_lost");
        sb.append(", elapsed_usec");
        sb.append(", err_code");
        sb.append(", err_desc");
        sb.append(", checksum");
        sb.append(", checksum_type");
        sb.append(", bytes_processed");

        sb.append(" from ");
        sb.append("fasp_files");

        if (p_WhereClause != null)
        {
            sb.append(" ");
            sb.append(p_WhereClause);
        }

        return sb.toString();
    }


    /**
     * Reads by position, so a column added to getLoadQuery must be added at the same place here.
     * Per JDBC, a NULL numeric column reads as 0 and a NULL timestamp as null.
     */
    private static FileTransferStats read(ResultSet p_Rs)
        throws SQLException
    {
        int idx = 1;

        FileTransferStats stats = new FileTransferStats();
        stats.setId(p_Rs.getLong(idx++));
        stats.setSeqnoCreated(p_Rs.getLong(idx++));
        stats.setSeqnoModified(p_Rs.getLong(idx++));
        stats.setFileId(p_Rs.getString(idx++));
        stats.setTransferId(p_Rs.getString(idx++));
        stats.setSessionUUID(p_Rs.getString(idx++));
        stats.setSessionCount(p_Rs.getInt(idx++));
        stats.setStatus(FileStatus.getFileStatus(p_Rs.getString(idx++)));
        stats.setStartDate(p_Rs.getTimestamp(idx++));
        stats.setEndDate(p_Rs.getTimestamp(idx++));
        stats.setUpdatedAt(p_Rs.getTimestamp(idx++));
        stats.setClientPath(p_Rs.getString(idx++));
        stats.setServerPath(p_Rs.getString(idx++));
        stats.setSize(p_Rs.getLong(idx++));
        stats.setStartOffset(p_Rs.getLong(idx++));
        stats.setBytesWritten(p_Rs.getLong(idx++));
        stats.setBytesContiguous(p_Rs.getLong(idx++));
        stats.setBytesLost(p_Rs.getLong(idx++));
        stats.setElapsed(p_Rs.getLong(idx++));
        stats.setErrorCode(p_Rs.getInt(idx++));
        stats.setErrorDescription(p_Rs.getString(idx++));
        stats.setChecksum(p_Rs.getString(idx++));
        stats.setChecksumType(ChecksumType.getChecksumType(p_Rs.getString(idx++)));
        stats.setBytesProcessed(p_Rs.getLong(idx++));

        return stats;
    }

    /**
     * Fills s_ColumnLen from the reported display size of each string column. The width for
     * ordinal i comes from result column i+1.
     */
    static public void initializeStringLength(DbTx p_DbTx) throws SQLException
    {
        Statement   stmt = p_DbTx.createStatement();
        // The always-false condition returns no rows, yet the metadata still describes the seven
        // selected columns in StringColumns order.
        ResultSet   rs = stmt.executeQuery("select file_id, transfer_id, session_id, client_path, server_path, err_desc, checksum from fasp_files where 1<0");

        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i=0; i<s_ColumnLen.length; ++i)
            s_ColumnLen[i] = rsmd.getColumnDisplaySize(i+1);

        JdbcHelper.close(rs);
    }
}
