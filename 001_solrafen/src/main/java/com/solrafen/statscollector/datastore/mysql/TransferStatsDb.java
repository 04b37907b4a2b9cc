package com.solrafen.statscollector.datastore.mysql;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.data.Cipher;
import com.solrafen.statscollector.data.Operation;
import com.solrafen.statscollector.data.ReportedBy;
import com.solrafen.statscollector.data.TransferStats;
import com.google.common.base.Function;
import com.google.common.base.Functions;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persists TransferStats rows in fasp_transfers. The per-stats columns come from AbstractStatsDb
 * and are joined on ft.stats_id. The prepared statements come from m_DbTx, so an instance is tied
 * to that DbTx.
 */
public class TransferStatsDb extends AbstractStatsDb {
    private PreparedStatement m_InsertStmt;
    private PreparedStatement m_UpdateStmt;

    /**
     * The order must match the select list in initializeStringLength, because s_ColumnLen is
     * filled by ordinal from result-set column i + 1.
     */
    private static enum StringColumns {
        TRANSFER_ID, LAST_SESSION_ID, CLIENT_CLUSTER_ID, SERVER_CLUSTER_ID, SERVER_HOST_NAME, USER, SOURCE_PATHS, DEST_PATHS, COOKIE, TAGS, TOKEN, SERVER_DOCROOT, CLIENT_DOCROOT;
    }

    /**
     * Array containing the length of each of the columns that store string in the database table fasp_transfers.
     * This array is used to truncate values.
     */
    private static int[] s_ColumnLen = new int[StringColumns.values().length];

    /**
     * Cuts p_Val to the column's length in UTF-16 chars, and null passes through. With a limit of
     * 32, a 40-char value keeps its first 32 chars. Until initializeStringLength runs every limit
     * is 0, so each non-null value becomes an empty string.
     */
    private static String truncate(StringColumns p_Col, String p_Val) {
        if (p_Val != null && p_Val.length() > s_ColumnLen[p_Col.ordinal()]) {
            return p_Val.substring(0, s_ColumnLen[p_Col.ordinal()]);
        } else {
            return p_Val;
        }
    }

    public TransferStatsDb(DbTx p_DbTx, SqlExceptionHelper p_SqlExceptionHelper) {
        super(p_DbTx, p_SqlExceptionHelper);
    }

    /**
     * Rows loaded from the database are updated and new ones are inserted. The distinct stats row
     * is written before the transfer row, which binds getStatsId() afterwards.
     */
    public void save(TransferStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException {
        if (p_Stats == null) {
            return;
        }

        if (p_Stats.isLoadedFromDB()) {
            if (p_Stats.needDistinctStats()) {
                super.insert(p_Stats);
            }
            update(p_Stats, p_OpStats);
        } else {
            insert(p_Stats, p_OpStats);
        }
    }

    public void insert(TransferStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException {
        if (p_Stats == null) {
            return;
        }

        if (p_Stats.needDistinctStats()) {
            super.insert(p_Stats);
        }

        ensureInsertStatement();

        // The first attempt sends values unchanged, and only a 1366 failure switches to the BMP
        // converter. The converter runs before truncate and keeps lengths, so both attempts
        // truncate alike.
        Function<String, String> converter = Functions.identity();
        // attemptCount only rises in the catch, so the statement runs at most twice and success
        // leaves by break.
        for (int attemptCount = 0; attemptCount < 2;) {
            try {
                int idx = 1;
                // The bind order must match the cols array in ensureInsertStatement: 19
                // parameters.
                m_InsertStmt.setString(idx++, truncate(StringColumns.TRANSFER_ID, converter.apply(p_Stats.getTransferId())));
                m_InsertStmt.setLong(idx++, p_Stats.getStatsId());
                m_InsertStmt.setString(idx++, converter.apply(p_Stats.getReportedBy().toString()));
                m_InsertStmt.setString(idx++, truncate(StringColumns.LAST_SESSION_ID, converter.apply(p_Stats.getLastSessionId())));
                m_InsertStmt.setInt(idx++, p_Stats.getSessionCount());
                m_InsertStmt.setLong(idx++, p_Stats.getRetryTimeout());
                m_InsertStmt.setString(idx++, truncate(StringColumns.CLIENT_CLUSTER_ID, converter.apply(p_Stats.getClientClusterId())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SERVER_CLUSTER_ID, converter.apply(p_Stats.getServerClusterId())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SERVER_HOST_NAME, converter.apply(p_Stats.getServerHostname())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.USER, converter.apply(p_Stats.getUser())));
                m_InsertStmt.setString(idx++, converter.apply(p_Stats.getOperation().toString()));
                m_InsertStmt.setString(idx++, converter.apply(p_Stats.getCipher().toString()));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SOURCE_PATHS, converter.apply(p_Stats.getSourcePath())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.DEST_PATHS, converter.apply(p_Stats.getDestinationPath())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.COOKIE, converter.apply(p_Stats.getCookie())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.TAGS, converter.apply(p_Stats.getTags())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.TOKEN, converter.apply(p_Stats.getToken())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.SERVER_DOCROOT, converter.apply(p_Stats.getServerDocroot())));
                m_InsertStmt.setString(idx++, truncate(StringColumns.CLIENT_DOCROOT, converter.apply(p_Stats.getClientDocroot())));
                m_InsertStmt.executeUpdate();
                // The row is counted only after executeUpdate succeeds, so a row dropped by
                // ignoreOrThrow is not counted.
                if (p_OpStats != null) {
                    p_OpStats.incTransfersInserted(1);
                }
                break;
            } catch (SQLException ex) {
                ++attemptCount;
                // MySQL error 1366 (incorrect string value): retry once with characters outside the BMP replaced
                if (attemptCount == 1 && ex.getErrorCode() == 1366) {
                    converter = UnicodeBMPConverter.DEFAULT;
                } else {
                    // Any other error, or a second failure, goes to the helper, which either
                    // throws or drops this row.
                    m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                    break;
                }
            }
        }
    }

    public void update(TransferStats p_Stats, Datastore.OpStats p_OpStats) throws SQLException {
        if (p_Stats == null) {
            return;
        }

        // The shared stats row is updated only when no distinct row is wanted and more than one
        // session was seen. Callers that go straight to update never get the distinct insert that
        // save performs.
        if (!p_Stats.needDistinctStats() && p_Stats.getSessionCount() > 1) {
            super.update(p_Stats);
        }

        ensureUpdateStatement();
        Function<String, String> converter = Functions.identity();
        for (int attemptCount = 0; attemptCount < 2;) {
            try {
                int idx = 1;
                // Ten SET values follow in the order of ensureUpdateStatement's cols, then
                // transfer_id for the where clause as parameter 11.
                m_UpdateStmt.setLong(idx++, p_Stats.getStatsId());
                m_UpdateStmt.setString(idx++, converter.apply(p_Stats.getReportedBy().toString()));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.LAST_SESSION_ID, converter.apply(p_Stats.getLastSessionId())));
                m_UpdateStmt.setInt(idx++, p_Stats.getSessionCount());
                m_UpdateStmt.setString(idx++, truncate(StringColumns.CLIENT_CLUSTER_ID, converter.apply(p_Stats.getClientClusterId())));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.SERVER_CLUSTER_ID, converter.apply(p_Stats.getServerClusterId())));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.CLIENT_DOCROOT, converter.apply(p_Stats.getClientDocroot())));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.SERVER_DOCROOT, converter.apply(p_Stats.getServerDocroot())));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.SOURCE_PATHS, converter.apply(p_Stats.getSourcePath())));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.DEST_PATHS, converter.apply(p_Stats.getDestinationPath())));
                m_UpdateStmt.setString(idx++, truncate(StringColumns.TRANSFER_ID, converter.apply(p_Stats.getTransferId())));
                m_UpdateStmt.executeUpdate();
                if (p_OpStats != null) {
                    p_OpStats.incTransfersUpdated(1);
                }
                break;
            } catch (SQLException ex) {
                ++attemptCount;
                // MySQL error 1366 (incorrect string value): retry once with characters outside the BMP replaced
                if (attemptCount == 1 && ex.getErrorCode() == 1366) {
                    converter = UnicodeBMPConverter.DEFAULT;
                } else {
                    m_SqlExceptionHelper.ignoreOrThrow(ex, p_Stats);
                    break;
                }
            }
        }
    }

    /**
     * Loads all the transfer stats but the distinct stats.
     * 
     * @param p_Stmt Statement to use for the database access.
     * @return Collection containing all the transfer stats.
     * @throws SQLException
     */
    public static List<TransferStats> load(Statement p_Stmt) throws SQLException {
        ArrayList<TransferStats> transferStats = new ArrayList<TransferStats>();

        ResultSet rs = null;
        try {
            // No where clause is passed, so getLoadQuery opens its own "where" for the join. Rows
            // come back ordered by stats_id.
            rs = p_Stmt.executeQuery(getLoadQuery(null) + " order by ft.stats_id");
            while (rs.next()) {
                transferStats.add(read(rs, null));
            }
        } finally {
            JdbcHelper.close(rs);
        }

        return transferStats;
    }

    /**
     * Loads the stats of the transfers whose ids are the keys of the map, into the map's transfer stats.
     * 
     * @param p_IdToTransfer Map of transfer ids to the transfer stats to fill in.
     * @param p_Stmt Statement to use for the database access.
     * @throws SQLException
     */
    public static void load(HashMap<String, TransferStats> p_IdToTransfer, Statement p_Stmt) throws SQLException {
        // An empty map returns here, which also avoids building an empty "in ()" list that MySQL
        // rejects as a syntax error.
        if (p_IdToTransfer == null || p_IdToTransfer.isEmpty()) {
            return;
        }

        boolean first = true;
        // The entries keyed by their ids as they are stored: truncated, and compared without case
        // as the database compares them.
        Map<String, TransferStats> storedIdToTransfer = new TreeMap<String, TransferStats>(String.CASE_INSENSITIVE_ORDER);

        StringBuilder where = new StringBuilder();
        where.append("where ft.transfer_id in (");

        for (Map.Entry<String, TransferStats> e : p_IdToTransfer.entrySet()) {
            if (!first) {
                where.append(",");
            } else {
                first = false;
            }
            // Keys are cut to the column length so they compare against stored, already truncated
            // ids. For example, a'b\c is written as 'a''b\\c'.
            String transferId = truncate(StringColumns.TRANSFER_ID, e.getKey());
            storedIdToTransfer.put(transferId, e.getValue());
            if (transferId != null) {
                // escape the value for use inside a MySQL string literal
                transferId = transferId.replace("\\", "\\\\").replace("'", "''");
            }
            where.append("'");
            where.append(transferId);
            where.append("'");
        }

        where.append(")");

        ResultSet rs = null;
        try {
            // In map mode each row fills the existing entry for its id, and the returned objects
            // are not collected.
            rs = p_Stmt.executeQuery(getLoadQuery(where.toString()));
            while (rs.next()) {
                read(rs, storedIdToTransfer);
            }
        } finally {
            JdbcHelper.close(rs);
        }
    }

    /**
     * Prepared once and reused for the life of this object. This column order is the binding order
     * used in insert.
     */
    private void ensureInsertStatement() throws SQLException {
        if (m_InsertStmt == null) {
            String[] cols =
                        { "transfer_id", "stats_id", "reported_by", "last_session_id", "session_count", "retry_timeout", "client_cluster_id", "server_cluster_id",
                          "server_host_name", "user", "operation", "cipher", "source_paths", "dest_paths", "cookie", "tags", "token", "server_docroot", "client_docroot"
            };
            m_InsertStmt = m_DbTx.prepareStatement(JdbcHelper.createInsertQuery("fasp_transfers", cols));
        }
    }

    private void ensureUpdateStatement() throws SQLException {
        if (m_UpdateStmt == null) {
            String[] cols =
                        { "stats_id", "reported_by", "last_session_id", "session_count", "client_cluster_id", "server_cluster_id", "client_docroot", "server_docroot", "source_paths",
                          "dest_paths"
            };
            // The where placeholder is parameter 11, after the ten SET columns.
            m_UpdateStmt = m_DbTx.prepareStatement(JdbcHelper.createUpdateQuery("fasp_transfers", cols) + " where transfer_id = ?");
        }
    }

    /**
     * Returns a load query for the transfer stats that can be extended with an additional where clause.
     * 
     * @param p_WhereClause Additional where clause; null if none.
     * 
     * @return Load query that can be executed.
     */
    private static String getLoadQuery(String p_WhereClause) {
        // The 18 ft columns must stay in the order read() consumes them, and the AbstractStatsDb
        // columns follow from position 19.
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append("ft.transfer_id");
        sb.append(", ft.reported_by");
        sb.append(", ft.last_session_id");
        sb.append(", ft.session_count");
        sb.append(", ft.retry_timeout");
        sb.append(", ft.client_cluster_id");
        sb.append(", ft.server_cluster_id");
        sb.append(", ft.server_host_name");
        sb.append(", ft.user");
        sb.append(", ft.operation");
        sb.append(", ft.cipher");
        sb.append(", ft.source_paths");
        sb.append(", ft.dest_paths");
        sb.append(", ft.cookie");
        sb.append(", ft.tags");
        sb.append(", ft.token");
        sb.append(", ft.server_docroot");
        sb.append(", ft.client_docroot");
        sb.append(", ");
        sb.append(getLoadCols());
        sb.append(" from ");
        sb.append("fasp_transfers");
        sb.append(" as ft");
        sb.append(", ");
        sb.append("fasp_stats");
        sb.append(" as stats");
        sb.append(" ");

        // p_WhereClause must start with "where" and carry no trailing connector, since the join
        // condition is appended after " and". The result reads: where ft.transfer_id in ('a') and
        // ft.stats_id = followed by getJoinCol().
        if (p_WhereClause != null) {
            sb.append(p_WhereClause);
            sb.append(" and");
        } else {
            sb.append("where");
        }
        sb.append(" ft.stats_id = " + getJoinCol());
        return sb.toString();
    }

    /**
     * Reads a single transfer stats; when a map is provided, the stats are stored into the map's entry for the transfer id.
     * 
     * @param p_Rs Result set to read from.
     * @param p_IdToTransfer Map into which to store the transfer stats; null to create a new transfer stats.
     * @return Transfer stats that has been read.
     * @throws SQLException
     */
    private static TransferStats read(ResultSet p_Rs, Map<String, TransferStats> p_IdToTransfer) throws SQLException {
        // The index walks the select list of getLoadQuery. After 18 columns it is 19 when handed
        // to AbstractStatsDb.read.
        Integer idx = Integer.valueOf(1);
        String transferId = p_Rs.getString(idx++);

        TransferStats stats;
        if (p_IdToTransfer == null) {
            stats = new TransferStats();
            stats.setTransferId(transferId);
        } else {
            // The existing entry is filled in place, and its transfer id is not set again.
            stats = p_IdToTransfer.get(transferId);
        }
        stats.setReportedBy(ReportedBy.getReportedBy(p_Rs.getString(idx++)));
        stats.setLastSessionId(p_Rs.getString(idx++));
        stats.setSessionCount(p_Rs.getInt(idx++));
        stats.setRetryTimeout(p_Rs.getLong(idx++));
        stats.setClientClusterId(p_Rs.getString(idx++));
        stats.setServerClusterId(p_Rs.getString(idx++));
        stats.setServerHostname(p_Rs.getString(idx++));
        stats.setUser(p_Rs.getString(idx++));
        stats.setOperation(Operation.getOperation(p_Rs.getString(idx++)));
        stats.setCipher(Cipher.getCipher(p_Rs.getString(idx++)));
        stats.setSourcePath(p_Rs.getString(idx++));
        stats.setDestinationPath(p_Rs.getString(idx++));
        stats.setCookie(p_Rs.getString(idx++));
        stats.setTags(p_Rs.getString(idx++));
        stats.setToken(p_Rs.getString(idx++));
        stats.setServerDocroot(p_Rs.getString(idx++));
        stats.setClientDocroot(p_Rs.getString(idx++));

        AbstractStatsDb.read(stats, idx, p_Rs);
        // Marks the stats so a later save updates the row instead of inserting it.
        stats.setLoadedFromDB(true);
        return stats;
    }

    /**
     * Initializes the column length for all the of string columns of the tables.
     * 
     * @param p_DbTx DbTx to use for the database access.
     * @throws SQLException
     */
    public static void initializeStringLength(DbTx p_DbTx) throws SQLException {
        // "where 1<0" matches no row, so only column metadata is fetched. This must run before any
        // insert or update so that truncate has real limits.
        Statement stmt = p_DbTx.createStatement();
        ResultSet rs =
                    stmt.executeQuery("select transfer_id, last_session_id, client_cluster_id, server_cluster_id, server_host_name, user, source_paths, dest_paths, cookie, tags, token, server_docroot, client_docroot from "
                                + "fasp_transfers" + " where 1<0");

        ResultSetMetaData rsmd = rs.getMetaData();
        for (int i = 0; i < s_ColumnLen.length; i++) {
            // The display size of result column i + 1 goes to enum ordinal i.
            s_ColumnLen[i] = rsmd.getColumnDisplaySize(i + 1);
        }

        JdbcHelper.close(rs);
    }
}
