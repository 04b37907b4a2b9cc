package com.solrafen.statscollector.config;

/**
 * Holds only configuration key names. Each string is the exact key looked up, so changing one
 * makes existing property files stop matching it. Several keys do not follow their constant names.
 * PROP_POLL_LOGGING_ACTION reads "polling.result.log", PROP_PURGESTATS_MINAGE reads
 * "purgestats.age", and PROP_THREADDUMP_ON_EXIT reads "threaddump.enabled".
 * PROP_SHARES_USER_CONVERSION reads "shares.userconversion.enabled" and
 * PROP_CLEAR_PASSWORDS_IN_CONFIG_API_ALLOWED reads "configapi.allowclearpasswords". Search by key
 * string, not by constant name, when renaming. DB_PROP_PUBLIC_KEY uses a different prefix from the
 * rest. The three hibernate.connection keys are the standard Hibernate setting names, so Hibernate
 * reads them directly as well. Renaming them breaks the database connection, not just this lookup.
 * The polling logging key accepts only the five values listed in its comment.
 */
public class ConfigProps {

    /** Target - HTTP server address. */
    public static final String PROP_TARGET_HOST = "target.host";

    /** Target - HTTP port. */
    public static final String PROP_TARGET_PORT = "target.port";

    /** Target - target node type. */
    public static final String PROP_TARGET_TYPE = "target.type";


    /** Deadlock - check period. */
    public static final String PROP_DEADLOCK_CHECKPERIOD = "deadlock.checkperiod";

    /** Deadlock - action. */
    public static final String PROP_DEADLOCK_ACTION = "deadlock.action";

    /** Deadlock - action - script. */
    public static final String PROP_DEADLOCK_SCRIPT = "deadlock.script";

    /** DB - reconnect - Time interval between reconnect attempts after a connection break. */
    public static final String PROP_DB_RECONNECT_PERIOD = "db.reconnect.period";

    /** DB retries on dead lock. */
    public static final String PROP_DB_RETRIES_ONDEADLOCK = "db.retries.ondeadlock";


    /** Keepalive - timeout for reusing established connections. */
    public static final String PROP_KEEPALIVE_PERIOD = "keepalive.period";

    /** Keepalive - timeout for connections that have been idle for too long. */
    public static final String PROP_KEEPALIVE_TIMEOUT = "keepalive.timeout";

    /** Maximum number of polling requests run in parallel for each request-response cycle. */
    public static final String PROP_CONCURRENT_POLLS = "concurrent.polls";

    /** How often to check resolution status for nodes specified by hostnames. */
    public static final String PROP_NODE_RESOLUTION_PERIOD = "node.resolution.period";

    /** How many times to fail resolution of hostname before evicting node. */
    public static final String PROP_NODE_REMOVAL_PERIOD = "node.removal.period";

    /** How often to remove nodes which are 'in error' state. */
    public static final String PROP_NODE_IN_ERROR_REMOVAL_PERIOD = "node.in.error.removal.period";

    /** Polling - how often to query for new data and obtain it. */
    public static final String PROP_POLLING_PERIOD = "polling.period";

    /** Polling - timeout to download a data chunk. */
    public static final String PROP_POLLING_TIMEOUT = "polling.timeout";

    /** Polling - timeout for HTTP socket for reading response from server. */
    public static final String PROP_POLLING_READTIMEOUT = "polling.readtimeout";

    /** Polling - what action to take on polling.
     *  Can be 'debug', 'info', 'none' (nothing is logged), 'debug_non_empty', 'info_non_empty'
     */
    public static final String PROP_POLL_LOGGING_ACTION = "polling.result.log";

    /** Should session monitoring filter out transfer stats belonging to external faspex send package sessions. */
    public static final String PROP_FASPEX_SESSION_FILTERING = "faspex.session.filtering";

    /** When retrieving sessions stats JSON-API is called instead of old-style OLAP reports. */
    public static final String PROP_RETRIEVE_FILETRANSFER_STATS = "retrieve.filetransferstats";

    /** JPA persistence unit. */
    public static final String PROP_PERSISTENCE_UNIT = "persistence.unit";

    /** Purging stats - enabled? */
    public static final String PROP_PURGESTATS_ENABLED = "purgestats.enabled";

    /** Purging stats - age. */
    public static final String PROP_PURGESTATS_MINAGE = "purgestats.age";

    /** Purging stats - period. */
    public static final String PROP_PURGESTATS_PERIOD = "purgestats.period";

    /** Shares - convert share user names to 1-level HDS location root (i.e. /user[:0] => /:0/user). */
    public static final String PROP_SHARES_USER_CONVERSION = "shares.userconversion.enabled";

    /** Shares - filtering of share user sessions. */
    public static final String PROP_SHARES_SESSION_FILTERING = "shares.session.filtering";

    /** Threaddump - Log a threaddump when the application exits. */
    public static final String PROP_THREADDUMP_ON_EXIT = "threaddump.enabled";

    /** Config API - Polling period. */
    public static final String PROP_API_QUEUE_POLLING_PERIOD = "apiqueue.polling.period";

    /** Config API queue - session keepalive timeout. */
    public static final String PROP_API_QUEUE_KEEPALIVE_TIMEOUT = "apiqueue.keepalive.timeout";

    /** Transfer cleanup period. */
    public static final String PROP_TRANSFER_CLEANUP_PERIOD = "transfer.cleanup.period";

    /** Transfer cleanup safety interval. */
    public static final String PROP_TRANSFER_CLEANUP_SAFETY_INTERVAL = "transfer.cleanup.safety.interval";

    /** Password encryption enabled. */
    public static final String PROP_PASSWORD_ENCRYPTION_ENABLED = "password.encryption.enabled";

    /** Config API - allow clear passwords. */
    public static final String PROP_CLEAR_PASSWORDS_IN_CONFIG_API_ALLOWED = "configapi.allowclearpasswords";

    /** Shutdown timeout. */
    public static final String PROP_SHUTDOWN_TIMEOUT = "shutdown.timeout";

    /** Readtimeout for getting node info. */
    public static final String PROP_NODE_INFO_READTIMEOUT = "nodeinfo.readtimeout";

    /** Connect timeout for HTTP requests. */
    public static final String PROP_HTTP_CONNECTTIMEOUT = "http.connecttimeout";

    /** A RegEx pattern to filter errors by error code. */
    public static final String PROP_SQL_ERROR_CODE_IGNORE_PATTERN = "ignore.sql.error.code";

    /** A RegEx pattern to filter errors by error message. */
    public static final String PROP_SQL_ERROR_MSG_IGNORE_PATTERN = "ignore.sql.error.msg";

    /** Are SQL failures on setting faspfiles ignored. */
    public static final String PROP_SQL_IGNORE_FASP_FILES = "ignore.sql.fasp_files";    


    /** Decryption public key. */
    public static final String DB_PROP_PUBLIC_KEY = "public.key";


    /** Stats Collector - database file name. */
    public static final String PROP_STATSCOLLECTOR_DB_FILE = "statscollector.db.file";

    /** Stats Collector - database file scheme. */
    public static final String PROP_STATSCOLLECTOR_DB_FILE_SCHEME = "statscollector.db.file.scheme";

    /** Stats Collector - database username. */
    public static final String PROP_STATSCOLLECTOR_DB_USERNAME = "statscollector.db.username";

    /** Stats Collector - database password. */
    public static final String PROP_STATSCOLLECTOR_DB_PASSWORD = "statscollector.db.password";

    /** Stats Collector - database host. */
    public static final String PROP_STATSCOLLECTOR_DB_HOST = "statscollector.db.host";

    /** Stats Collector - database port. */
    public static final String PROP_STATSCOLLECTOR_DB_PORT = "statscollector.db.port";

    /** Stats Collector - database name. */
    public static final String PROP_STATSCOLLECTOR_DB_DATABASE = "statscollector.db.database";

    /** Stats Collector - database adapter. */
    public static final String PROP_STATSCOLLECTOR_DB_ADAPTER = "statscollector.db.adapter";

    /** Stats Collector - Faspex secret. */
    public static final String PROP_STATSCOLLECTOR_FASPEX_SECRET = "statscollector.faspex.secret";

    /** Stats Collector - standard output and error stream redirect disabled. */
    public static final String PROP_STATSCOLLECTOR_STDIOREDIRECT_DISABLED = "statscollector.disable.stdio_redirect";

    /** Stats Collector - Log record level. */
    public static final String PROP_STATSCOLLECTOR_LOG_LEVEL = "statscollector.log.level";

    /** Stats Collector - Log file directory. */
    public static final String PROP_STATSCOLLECTOR_LOG_DIR = "statscollector.log.dir";


    /** Database JDBC URL as specified in 'sc_override.properties'. */
    public static final String PROP_HIBERNATE_CONNECTION_URL = "hibernate.connection.url";

    /** Database username as specified in 'sc_override.properties' (if any). */
    public static final String PROP_HIBERNATE_CONNECTION_USERNAME = "hibernate.connection.username";

    /** Database password as specified in 'sc_override.properties' (if any). */
    public static final String PROP_HIBERNATE_CONNECTION_PASSWORD = "hibernate.connection.password";
}
