/*
 * Collects as constants the names of the database tables, plus a schema version number. The tables
 * cover FASP nodes, sessions, files, stats and transfers, REST API commands, key-value
 * configuration, and the collector's own iterator, poll and version tables.
 */
package com.solrafen.statscollector.datastore;

public class DbTables
{
    public final static long SCHEMA_VERSION = 7;

    public final static String FASP_NODES = "fasp_nodes";

    public final static String FASP_SESSIONS = "fasp_sessions";

    public final static String FASP_FILES = "fasp_files";

    public final static String FASP_STATS = "fasp_stats";

    public final static String FASP_TRANSFERS = "fasp_transfers";

    public final static String API_COMMANDS = "api_commands";  // REST API commands

    public final static String CONFIGURATION = "configuration"; // Key-value configuration table.

    public final static String SC_ITERATOR_SEQUENCE = "sc_iterator_sequence";

    public final static String SC_NODES_POLL_STATUS = "sc_nodes_poll_status";
    public final static String SC_NODES_POLL_CONFIG = "sc_nodes_poll_config";

    public final static String SC_VERSION = "sc_version";       // Version number from schema

}
