/*
 * Holds the collector's runtime settings: each field starts from a built-in default, and the
 * public constructors overlay values read from a Properties object through initFrom, which keeps
 * the current value whenever a key is missing or cannot be parsed. Durations pass through setters
 * that accept only positive values, enums go through a case-insensitive parse, and the SQL ignore
 * patterns are compiled once to reject bad regexes. After reading, adaptKeepAlive and
 * adaptNodeRemovalPeriod raise dependent durations so keep-alive and node-removal timings stay
 * consistent with the polling values. One constructor also loads or creates a persisted node UUID,
 * and toPrintString renders the settings as an aligned table.
 */
package com.solrafen.statscollector.config;

import com.solrafen.statscollector.ApplicationPaths;
import com.castify.common.datatype.DurationSpec;
import com.castify.common.util.PropertiesHelper;

import java.io.File;
import java.text.ParseException;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsCollectorConfig
{

    /**
     * Builds a default duration from a literal spec for the field initializers below, turning
     * ParseException into an unchecked RuntimeException so a malformed literal fails when an
     * instance is created instead of forcing each constructor to declare the checked exception.
     */
    private static DurationSpec duration(String p_DurationSpec)
    {
        try
        {
            return new DurationSpec(p_DurationSpec);
        }
        catch (ParseException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private static final Logger LOG = LoggerFactory.getLogger(StatsCollectorConfig.class);

    /**
     * Chosen from the deadlock action property by parseDeadlockAction; RUN_SCRIPT is kept only
     * when a deadlock script is also configured, otherwise it is replaced by EXIT.
     */
    public enum DeadlockAction
    {
        EXIT, RUN_SCRIPT, CONTINUE
    }

    /**
     * Logging action for polling result
     */
    public enum PollLoggingAction
    {
        NONE, /* no logging */
        PARSE_FAILURES, /* logging parse failures only */
        FAILURES, /* logging failures */
        ALL; /* logging of all responses */
    }

    /**
     * Node identity, set by every constructor: generated, passed in, or loaded from uuid.prop. No
     * setter exists, so it does not change afterwards.
     */
    private String m_UUID;
    /**
     * Built-in defaults. initFrom passes each field's current value as the fallback, so these
     * values remain when a property is absent, unparsable or, for guarded durations, not positive.
     */
    private DurationSpec m_PollingPeriod = duration("1s");
    private DurationSpec m_PollingReadTimeout = duration("1m");
    private DurationSpec m_KeepAlivePeriod = duration("1m 5s");
    private DurationSpec m_KeepAliveTimeout = duration("2m 30s");
    private boolean m_RetrieveFileTransferStatsEnabled = true;
    private DurationSpec m_NodeResolutionPeriod = duration("10s");
    private DurationSpec m_NodeRemovalPeriod = duration("1d");
    private DurationSpec m_NodeInErrorRemovalPeriod = duration("10m");
    private int m_MaxConcurrentPollsCount = 20;
    private DurationSpec m_DbReconnectPeriod = duration("10s");
    private int m_DbRetriesOnDeadlock = 2;
    /**
     * Given as a raw millisecond count through the long constructor rather than as a text spec.
     */
    private DurationSpec m_DeadlockCheckPeriod = new DurationSpec(29317);
    private DeadlockAction m_DeadlockAction = DeadlockAction.EXIT;
    /**
     * Null means no script; parseDeadlockAction checks for null to downgrade RUN_SCRIPT.
     */
    private String m_DeadlockScript = null;
    private boolean m_FaspexSessionFilteringEnabled = false;
    private String m_PersistenceUnit = "production";
    private boolean m_PurgeStatsEnabled = false;
    private DurationSpec m_PurgeStatsMinAge = duration("1d");
    private DurationSpec m_PurgeStatsPeriod = duration("1d");
    private boolean m_SharesUserConversionEnabled = false;
    private boolean m_SharesSessionFilteringEnabled = false;
    private boolean m_ThreadDumpOnExitEnabled = true;
    private DurationSpec m_ApiQueuePollingPeriod = duration("10s");
    private DurationSpec m_ApiQueueKeepAliveTimeout = duration("1m");
    private DurationSpec m_TransferCleanupPeriod = duration("1m");
    private DurationSpec m_TransferCleanupSafetyInterval = duration("30s");
    private boolean m_PasswordEncryptionEnabled = true;
    private boolean m_ClearPasswordInConfigApiAllowed = false;
    private PollLoggingAction m_PollLoggingAction = PollLoggingAction.PARSE_FAILURES;
    private DurationSpec m_ShutdownTimeout = duration("5s");
    /** read timeout for node info retrieval */
    private DurationSpec m_NodeInfoReadTimeout = duration("5s");
    /** connection timeout for http connections */
    private DurationSpec m_HttpConnectTimeout = duration("5s");
    /**
     * Not read from properties; only setStatsCollectorVersion assigns it, so it stays 0 until a
     * caller sets it.
     */
    private long m_StatsCollectorVersion;

    /**
     * Assigned directly, so the initializer itself does not compile it; initFrom passes it back
     * through the setter when the property is absent, which validates it then.
     */
    private String m_SqlErrorCodeIgnorePattern = "1366";
    /**
     * Null is accepted and stored as is; the setter compiles only non-null patterns.
     */
    private String m_SqlErrorMsgIgnorePattern = null;  
    private boolean m_SqlIgnoreFaspFiles = false; 

    /**
     * Whether the database connectivity check is enabled.
     */
    private boolean m_CheckDbConnectivityEnabled = false;

    /**
     * Creates a config with only the field defaults and a fresh random UUID. No properties are
     * read and neither adapt step runs, so the keep-alive and node-removal adjustments are not
     * applied.
     */
    protected StatsCollectorConfig()
    {
        m_UUID = UUID.randomUUID().toString();
    }

    /**
     * Resolves the UUID from uuid.prop under the runtime path, creating and persisting one on
     * first start. initFrom then overlays p_Props on the defaults.
     */
    public StatsCollectorConfig(ApplicationPaths p_ApplicationPaths,
            Properties p_Props)
    {
        initUuid(new File(p_ApplicationPaths.getRuntimePath(), "uuid.prop"));
        initFrom(p_Props);
    }

    /**
     * Uses the caller's UUID as given without touching any file, then reads properties like the
     * other public constructor.
     */
    public StatsCollectorConfig(String p_UUID, Properties p_Props)
    {
        m_UUID = p_UUID;
        initFrom(p_Props);
    }

    /**
     * Reads every supported key, each with the field's current value as the default, then enforces
     * cross-field rules. Order matters: the deadlock script must be set before parseDeadlockAction
     * runs because that method checks getDeadlockScript, and both adapt steps must run after all
     * polling, keep-alive and node durations are read. The two SQL pattern setters can throw
     * PatternSyntaxException, which escapes initFrom and aborts construction.
     */
    private void initFrom(Properties p_Props)
    {

        // ALWAYS INITIALIZE PROPERTIES LISTED IN 'toPrintString()' !

        setDeadlockCheckPeriod(getDurationProp(p_Props,
                ConfigProps.PROP_DEADLOCK_CHECKPERIOD, getDeadlockCheckPeriod()));
        // Must be set before the action on the next line; a missing key yields null, which makes a
        // configured RUN_SCRIPT fall back to EXIT.
        setDeadlockScript(p_Props.getProperty(ConfigProps.PROP_DEADLOCK_SCRIPT));
        setDeadlockAction(parseDeadlockAction(p_Props, getDeadlockAction()));
        setDbReconnectPeriod(getDurationProp(p_Props, ConfigProps.PROP_DB_RECONNECT_PERIOD,
                getDbReconnectPeriod()));
        // getIntProp falls back to the current value; the int setters here store any value,
        // including zero or negative, without a range check.
        setDbRetriesOnDeadlock(PropertiesHelper.getIntProp(p_Props,
                ConfigProps.PROP_DB_RETRIES_ONDEADLOCK, getDbRetriesOnDeadlock()));
        setKeepAlivePeriod(getDurationProp(p_Props, ConfigProps.PROP_KEEPALIVE_PERIOD,
                getKeepAlivePeriod()));
        setKeepAliveTimeout(getDurationProp(p_Props, ConfigProps.PROP_KEEPALIVE_TIMEOUT,
                getKeepAliveTimeout()));
        setMaxConcurrentPollsCount(PropertiesHelper.getIntProp(p_Props,
                ConfigProps.PROP_CONCURRENT_POLLS, getMaxConcurrentPollsCount()));
        setNodeResolutionPeriod(getDurationProp(p_Props,
                ConfigProps.PROP_NODE_RESOLUTION_PERIOD, getNodeResolutionPeriod()));
        setNodeRemovalPeriod(getDurationProp(p_Props, ConfigProps.PROP_NODE_REMOVAL_PERIOD,
                getNodeRemovalPeriod()));
        setNodeInErrorRemovalPeriod(getDurationProp(p_Props,
                ConfigProps.PROP_NODE_IN_ERROR_REMOVAL_PERIOD, getNodeInErrorRemovalPeriod()));
        setPollingPeriod(getDurationProp(p_Props, ConfigProps.PROP_POLLING_PERIOD,
                getPollingPeriod()));
        setPollingReadTimeout(getDurationProp(p_Props, ConfigProps.PROP_POLLING_READTIMEOUT,
                getPollingReadTimeout()));
        setRetrieveFileTransferStatsEnabled(PropertiesHelper.getBooleanProp(
                p_Props, ConfigProps.PROP_RETRIEVE_FILETRANSFER_STATS,
                isRetrieveFileTransferStatsEnabled()));
        setFaspexSessionFilteringEnabled(PropertiesHelper.getBooleanProp(
                p_Props, ConfigProps.PROP_FASPEX_SESSION_FILTERING,
                isFaspexSessionFilteringEnabled()));
        setPersistenceUnit(p_Props.getProperty(ConfigProps.PROP_PERSISTENCE_UNIT,
                getPersistenceUnit()));
        setPurgeStatsEnabled(PropertiesHelper.getBooleanProp(p_Props,
                ConfigProps.PROP_PURGESTATS_ENABLED, isPurgeStatsEnabled()));
        setPurgeStatsMinAge(getDurationProp(p_Props, ConfigProps.PROP_PURGESTATS_MINAGE,
                getPurgeStatsMinAge()));
        setPurgeStatsPeriod(getDurationProp(p_Props, ConfigProps.PROP_PURGESTATS_PERIOD,
                getPurgeStatsPeriod()));
        setSharesUserConversionEnabled(PropertiesHelper.getBooleanProp(p_Props,
                ConfigProps.PROP_SHARES_USER_CONVERSION,
                isSharesUserConversionEnabled()));
        setSharesSessionFilteringEnabled(PropertiesHelper.getBooleanProp(
                p_Props, ConfigProps.PROP_SHARES_SESSION_FILTERING,
                isSharesSessionFilteringEnabled()));
        setThreadDumpOnExitEnabled(PropertiesHelper.getBooleanProp(p_Props,
                ConfigProps.PROP_THREADDUMP_ON_EXIT, isThreadDumpOnExitEnabled()));
        setApiQueuePollingPeriod(getDurationProp(p_Props,
                ConfigProps.PROP_API_QUEUE_POLLING_PERIOD, getApiQueuePollingPeriod()));
        // Unlike most duration setters, the API queue keep-alive timeout and the cleanup safety
        // interval are stored without the positive check, so a parsed zero is kept.
        setApiQueueKeepAliveTimeout(getDurationProp(p_Props,
                ConfigProps.PROP_API_QUEUE_KEEPALIVE_TIMEOUT, getApiQueueKeepAliveTimeout()));
        setTransferCleanupPeriod(getDurationProp(p_Props,
                ConfigProps.PROP_TRANSFER_CLEANUP_PERIOD, getTransferCleanupPeriod()));
        setTransferCleanupSafetyInterval(getDurationProp(p_Props,
                ConfigProps.PROP_TRANSFER_CLEANUP_SAFETY_INTERVAL,
                getTransferCleanupSafetyInterval()));
        setPasswordEncryptionEnabled(PropertiesHelper.getBooleanProp(p_Props,
                ConfigProps.PROP_PASSWORD_ENCRYPTION_ENABLED, isPasswordEncryptionEnabled()));
        setClearPasswordInConfigApiAllowed(PropertiesHelper.getBooleanProp(
                p_Props, ConfigProps.PROP_CLEAR_PASSWORDS_IN_CONFIG_API_ALLOWED,
                isClearPasswordInConfigApiAllowed()));

        // The current value fixes the enum type, so matching is case-insensitive against
        // PollLoggingAction names: for example "failures" becomes FAILURES. Unknown text logs a
        // warning and keeps the default.
        setPollLoggingAction(parseEnum(p_Props, ConfigProps.PROP_POLL_LOGGING_ACTION,
                getPollLoggingAction()));
        setShutdownTimeout(getDurationProp(p_Props, ConfigProps.PROP_SHUTDOWN_TIMEOUT,
                getShutdownTimeout()));
        setNodeInfoReadTimeout(getDurationProp(p_Props, ConfigProps.PROP_NODE_INFO_READTIMEOUT,
                getNodeInfoReadTimeout()));
        setHttpConnectTimeout(getDurationProp(p_Props, ConfigProps.PROP_HTTP_CONNECTTIMEOUT,
                getHttpConnectTimeout()));

        // Because the current value is passed as the default, the default pattern is compiled too.
        // An invalid configured regex throws here rather than being replaced by the default.
        setSqlErrorCodeIgnorePattern(p_Props.getProperty(ConfigProps.PROP_SQL_ERROR_CODE_IGNORE_PATTERN, getSqlErrorCodeIgnorePattern()));
        setSqlErrorMsgIgnorePattern(p_Props.getProperty(ConfigProps.PROP_SQL_ERROR_MSG_IGNORE_PATTERN, getSqlErrorMsgIgnorePattern()));
        setSqlIgnoreFaspFiles(PropertiesHelper.getBooleanProp(p_Props, ConfigProps.PROP_SQL_IGNORE_FASP_FILES, getSqlIgnoreFaspFiles()));
        
        // adapt keep alive to polling settings
        adaptKeepAlive();
        // The two adjustments touch separate fields, but both depend on polling values read above,
        // so they must stay at the end of initFrom.
        adaptNodeRemovalPeriod();
    }

    /**
     * Returns the default both when the key is absent and when the text fails to parse, logging
     * the parse message together with the property name. The result still goes through the
     * caller's setter, which may reject it if it is not positive.
     */
    private DurationSpec getDurationProp(Properties p_Props,
            String p_PropName, DurationSpec p_Default)
    {
        String duration = p_Props.getProperty(p_PropName);
        if (duration == null)
        {
            return p_Default;
        }
        try
        {
            return new DurationSpec(duration);
        }
        catch (ParseException ex)
        {
            LOG.warn(ex.getMessage() + " for property [" + p_PropName
                    + "]. Using default [" + p_Default + "]");
            return p_Default;
        }
    }

    /**
     * Keeps read timeout < keep-alive period < keep-alive timeout by raising later values, never
     * lowering them. With the defaults (read timeout 1m, period 1m 5s, timeout 2m 30s) nothing
     * changes. With a 3m read timeout the period becomes 180000 + 2000 = 182000 ms, which reaches
     * the 150000 ms timeout, so the timeout becomes 182000 * 2 + 2000 = 366000 ms.
     */
    private void adaptKeepAlive()
    {
        // keep alive period must exceed the polling read timeout
        if (m_PollingReadTimeout.getMillis() >= m_KeepAlivePeriod.getMillis())
        {
            // Adds a fixed 2000 ms margin. The period check runs first because the timeout check
            // below uses the possibly raised period.
            m_KeepAlivePeriod = new DurationSpec(
                    m_PollingReadTimeout.getMillis() + 2000);
        }
        if (m_KeepAlivePeriod.getMillis() >= m_KeepAliveTimeout
                .getMillis())
        {
            // Doubling the period and adding 2000 ms keeps the timeout strictly above the period,
            // even for small periods.
            m_KeepAliveTimeout = new DurationSpec(
                    m_KeepAlivePeriod.getMillis() * 2 + 2000);
        }
    }

    /**
     * Sets a floor of 2000 ms plus twice the larger of the node resolution and polling periods for
     * both removal periods, then makes the normal removal period at least as long as the in-error
     * one. The defaults give min = 2000 + 2 * 10000 = 22000 ms, below both 1d and 10m, so nothing
     * changes. With a 30s polling period, min is 62000 ms, so a 20s in-error period and a 45s
     * removal period both rise to 1m 2s.
     */
    private void adaptNodeRemovalPeriod()
    {
        long min = 1000 + 1000 + 2 * Math.max(m_NodeResolutionPeriod.getMillis(),
                m_PollingPeriod.getMillis());
        if (m_NodeRemovalPeriod.getMillis() < min)
        {
            LOG.warn("Adapting node removal period from [" + m_NodeRemovalPeriod
                    + "] to [" + DurationSpec.format(min)
                    + "]. Polling period [" + m_PollingPeriod
                    + "] node resolution period [" + m_NodeResolutionPeriod + "]");
            // Goes through the unguarded setter. The floor is applied only here during initFrom;
            // later setter calls are not checked against it.
            setNodeRemovalPeriod(new DurationSpec(min));
        }

        if (m_NodeInErrorRemovalPeriod.getMillis() < min)
        {
            LOG.warn("Adapting node in error removal period from ["
                    + m_NodeInErrorRemovalPeriod + "] to ["
                    + DurationSpec.format(min) + "]. Polling period ["
                    + m_PollingPeriod + "] node resolution period ["
                    + m_NodeResolutionPeriod + "]");
            setNodeInErrorRemovalPeriod(new DurationSpec(min));
        }

        // Reuses min for a second rule: the in-error period, possibly just raised, becomes the
        // lower bound for the normal removal period. For example, removal 5m with in-error 10m
        // becomes 10m.
        min = m_NodeInErrorRemovalPeriod.getMillis();
        if (m_NodeRemovalPeriod.getMillis() < min)
        {
            LOG.warn("Adapting node removal period from [" + m_NodeRemovalPeriod
                    + "] to [" + DurationSpec.format(min)
                    + "]. Node in error removal period ["
                    + m_NodeInErrorRemovalPeriod + "]");
            setNodeRemovalPeriod(new DurationSpec(min));
        }

    }

    /**
     * Parses the action case-insensitively and downgrades RUN_SCRIPT to EXIT with a warning when
     * no script is set. This depends on setDeadlockScript having been called first.
     */
    private DeadlockAction parseDeadlockAction(Properties p_Props,
            DeadlockAction p_Default)
    {
        DeadlockAction action = parseEnum(p_Props, ConfigProps.PROP_DEADLOCK_ACTION, p_Default);
        if (action == DeadlockAction.RUN_SCRIPT && getDeadlockScript() == null)
        {
            action = DeadlockAction.EXIT;
            LOG.warn("No \"deadlock.script\" specified! Changing action to ["
                    + action + "]");
        }
        return action;
    }

    /**
     * The enum type comes from p_Default's declaring class, so the default decides which constants
     * are accepted. The value is upper-cased before lookup, so "run_script" matches RUN_SCRIPT.
     * Any failure, including an unknown name, is logged and the default is returned.
     */
    public static <T extends Enum<T>> T parseEnum(Properties p_Props,
            String p_PropName, T p_Default)
    {
        String val = p_Props.getProperty(p_PropName);
        if (val == null)
        {
            return p_Default;
        }

        try
        {
            return Enum.valueOf(p_Default.getDeclaringClass(), val.toUpperCase());
        }
        catch (Exception ex)
        {
            LOG.warn("Invalid value [" + val + "] for property [" + p_PropName
                    + "]. Using default [" + p_Default + "]");
        }
        return p_Default;
    }

    /**
     * Reads the uuid key from the given file, treating a missing or unreadable file the same as a
     * file without the key. In that case it generates a random UUID, logs it, creates the parent
     * directories and writes the file, so the next start reads the same value back.
     */
    private void initUuid(File p_UuidPropFile)
    {
        try
        {
            Properties props = PropertiesHelper.LoadProperties(p_UuidPropFile.getPath());
            m_UUID = props.getProperty("uuid");
        }
        catch (Exception e)
        {
            // ignore any loading errors, uuid stays null
        }

        if (m_UUID == null)
        {
            m_UUID = UUID.randomUUID().toString();
            LOG.warn("No node uuid found. First startup? Using new uuid [" + m_UUID
                    + "]");

            Properties props = new Properties();
            props.setProperty("uuid", m_UUID);
            // getAbsoluteFile ensures that a relative path still yields a parent directory to
            // create.
            p_UuidPropFile.getAbsoluteFile().getParentFile().mkdirs();
            PropertiesHelper.SaveProperties(props, p_UuidPropFile.getPath());
        }
    }

    public DurationSpec getPollingPeriod()
    {
        return m_PollingPeriod;
    }

    /**
     * Like the other guarded duration setters, ignores null or non-positive values and keeps the
     * previous value without any warning.
     */
    public void setPollingPeriod(DurationSpec p_PollingPeriod)
    {
        if (positive(p_PollingPeriod))
        {
            m_PollingPeriod = p_PollingPeriod;
        }
    }

    public DurationSpec getKeepAlivePeriod()
    {
        return m_KeepAlivePeriod;
    }

    public void setKeepAlivePeriod(DurationSpec p_KeepAlivePeriod)
    {
        if (positive(p_KeepAlivePeriod))
        {
            m_KeepAlivePeriod = p_KeepAlivePeriod;
        }
    }

    public boolean isRetrieveFileTransferStatsEnabled()
    {
        return m_RetrieveFileTransferStatsEnabled;
    }

    public void setRetrieveFileTransferStatsEnabled(
            boolean p_RetrieveFileTransferStatsEnabled)
    {
        m_RetrieveFileTransferStatsEnabled = p_RetrieveFileTransferStatsEnabled;
    }

    public String getUUID()
    {
        return m_UUID;
    }

    public void setKeepAliveTimeout(DurationSpec p_KeepAliveTimeout)
    {
        if (positive(p_KeepAliveTimeout))
        {
            m_KeepAliveTimeout = p_KeepAliveTimeout;
        }
    }

    public DurationSpec getKeepAliveTimeout()
    {
        return m_KeepAliveTimeout;
    }

    public void setNodeResolutionPeriod(DurationSpec p_NodeResolutionPeriod)
    {
        if (positive(p_NodeResolutionPeriod))
        {
            m_NodeResolutionPeriod = p_NodeResolutionPeriod;
        }
    }

    public DurationSpec getNodeResolutionPeriod()
    {
        return m_NodeResolutionPeriod;
    }

    /**
     * No positive check here; during initFrom, adaptNodeRemovalPeriod keeps this value above its
     * floor.
     */
    public void setNodeRemovalPeriod(DurationSpec p_NodeRemovalPeriod)
    {
        m_NodeRemovalPeriod = p_NodeRemovalPeriod;
    }

    public DurationSpec getNodeRemovalPeriod()
    {
        return m_NodeRemovalPeriod;
    }

    public void setNodeInErrorRemovalPeriod(
            DurationSpec p_NodeInErrorRemovalPeriod)
    {
        m_NodeInErrorRemovalPeriod = p_NodeInErrorRemovalPeriod;
    }

    public DurationSpec getNodeInErrorRemovalPeriod()
    {
        return m_NodeInErrorRemovalPeriod;
    }

    public int getMaxConcurrentPollsCount()
    {
        return m_MaxConcurrentPollsCount;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setMaxConcurrentPollsCount(int p_MaxConcurrentPollsCount)
    {
        m_MaxConcurrentPollsCount = p_MaxConcurrentPollsCount;
    }

    public DurationSpec getDbReconnectPeriod()
    {
        return m_DbReconnectPeriod;
    }

    public void setDbReconnectPeriod(DurationSpec p_DbReconnectPeriod)
    {
        if (positive(p_DbReconnectPeriod))
        {
            m_DbReconnectPeriod = p_DbReconnectPeriod;
        }
    }

    public void setDeadlockCheckPeriod(DurationSpec p_DeadlockCheckPeriod)
    {
        if (positive(p_DeadlockCheckPeriod))
        {
            m_DeadlockCheckPeriod = p_DeadlockCheckPeriod;
        }
    }

    public DurationSpec getDeadlockCheckPeriod()
    {
        return m_DeadlockCheckPeriod;
    }

    /**
     * Stored as given; the rule that RUN_SCRIPT needs a script is applied only in
     * parseDeadlockAction.
     */
    public void setDeadlockAction(DeadlockAction p_DeadlockAction)
    {
        m_DeadlockAction = p_DeadlockAction;
    }

    public DeadlockAction getDeadlockAction()
    {
        return m_DeadlockAction;
    }

    public void setDeadlockScript(String p_DeadlockScript)
    {
        m_DeadlockScript = p_DeadlockScript;
    }

    public String getDeadlockScript()
    {
        return m_DeadlockScript;
    }

    public void setFaspexSessionFilteringEnabled(
            boolean p_FaspexSessionFilteringEnabled)
    {
        m_FaspexSessionFilteringEnabled = p_FaspexSessionFilteringEnabled;
    }

    public boolean isFaspexSessionFilteringEnabled()
    {
        return m_FaspexSessionFilteringEnabled;
    }

    public void setDbRetriesOnDeadlock(int p_DbRetriesOnDeadlock)
    {
        m_DbRetriesOnDeadlock = p_DbRetriesOnDeadlock;
    }

    public int getDbRetriesOnDeadlock()
    {
        return m_DbRetriesOnDeadlock;
    }

    public void setPollingReadTimeout(DurationSpec p_PollingReadTimeout)
    {
        if (positive(p_PollingReadTimeout))
        {
            m_PollingReadTimeout = p_PollingReadTimeout;
        }
    }

    public DurationSpec getPollingReadTimeout()
    {
        return m_PollingReadTimeout;
    }

    public String getPersistenceUnit()
    {
        return m_PersistenceUnit;
    }

    public void setPersistenceUnit(String p_PersistenceUnit)
    {
        m_PersistenceUnit = p_PersistenceUnit;
    }

    public void setCheckDbConnectivityEnabled(boolean p_CheckDbConnectivityEnabled)
    {
        m_CheckDbConnectivityEnabled = p_CheckDbConnectivityEnabled;
    }

    public boolean isCheckDbConnectivityEnabled()
    {
        return m_CheckDbConnectivityEnabled;
    }

    public void setPurgeStatsEnabled(boolean p_PurgeStatsEnabled)
    {
        m_PurgeStatsEnabled = p_PurgeStatsEnabled;
    }

    public boolean isPurgeStatsEnabled()
    {
        return m_PurgeStatsEnabled;
    }

    public void setPurgeStatsMinAge(DurationSpec p_PurgeStatsMinAge)
    {
        if (positive(p_PurgeStatsMinAge))
        {
            m_PurgeStatsMinAge = p_PurgeStatsMinAge;
        }
    }

    public DurationSpec getPurgeStatsMinAge()
    {
        return m_PurgeStatsMinAge;
    }

    public void setPurgeStatsPeriod(DurationSpec p_PurgeStatsPeriod)
    {
        if (positive(p_PurgeStatsPeriod))
        {
            m_PurgeStatsPeriod = p_PurgeStatsPeriod;
        }
    }

    public DurationSpec getPurgeStatsPeriod()
    {
        return m_PurgeStatsPeriod;
    }

    public void setSharesUserConversionEnabled(
            boolean p_SharesUserConversionEnabled)
    {
        m_SharesUserConversionEnabled = p_SharesUserConversionEnabled;
    }

    public boolean isSharesUserConversionEnabled()
    {
        return m_SharesUserConversionEnabled;
    }

    public void setSharesSessionFilteringEnabled(
            boolean p_SharesSessionFilteringEnabled)
    {
        m_SharesSessionFilteringEnabled = p_SharesSessionFilteringEnabled;
    }

    public boolean isSharesSessionFilteringEnabled()
    {
        return m_SharesSessionFilteringEnabled;
    }

    public boolean isThreadDumpOnExitEnabled()
    {
        return m_ThreadDumpOnExitEnabled;
    }

    public void setThreadDumpOnExitEnabled(boolean p_ThreadDumpOnExitEnabled)
    {
        m_ThreadDumpOnExitEnabled = p_ThreadDumpOnExitEnabled;
    }

    public DurationSpec getApiQueuePollingPeriod()
    {
        return m_ApiQueuePollingPeriod;
    }

    public void setApiQueuePollingPeriod(DurationSpec p_ApiQueuePollingPeriod)
    {
        if (positive(p_ApiQueuePollingPeriod))
        {
            m_ApiQueuePollingPeriod = p_ApiQueuePollingPeriod;
        }
    }

    public DurationSpec getApiQueueKeepAliveTimeout()
    {
        return m_ApiQueueKeepAliveTimeout;
    }

    /**
     * Not guarded by positive, unlike most duration setters, so zero or null is stored.
     */
    public void setApiQueueKeepAliveTimeout(
            DurationSpec p_ApiQueueKeepAliveTimeout)
    {
        m_ApiQueueKeepAliveTimeout = p_ApiQueueKeepAliveTimeout;
    }

    public DurationSpec getTransferCleanupPeriod()
    {
        return m_TransferCleanupPeriod;
    }

    public void setTransferCleanupPeriod(
            DurationSpec p_TransferCleanupPeriod)
    {
        if (positive(p_TransferCleanupPeriod))
        {
            m_TransferCleanupPeriod = p_TransferCleanupPeriod;
        }
    }

    public DurationSpec getTransferCleanupSafetyInterval()
    {
        return m_TransferCleanupSafetyInterval;
    }

    public void setTransferCleanupSafetyInterval(
            DurationSpec p_TransferCleanupSafetyInterval)
    {
        // Also stored without the positive check.
        m_TransferCleanupSafetyInterval = p_TransferCleanupSafetyInterval;
    }

    public boolean isPasswordEncryptionEnabled()
    {
        return m_PasswordEncryptionEnabled;
    }

    public void setPasswordEncryptionEnabled(boolean p_PasswordEncryptionEnabled)
    {
        m_PasswordEncryptionEnabled = p_PasswordEncryptionEnabled;
    }

    public boolean isClearPasswordInConfigApiAllowed()
    {
        return m_ClearPasswordInConfigApiAllowed;
    }

    public void setClearPasswordInConfigApiAllowed(
            boolean p_ClearPasswordInConfigApiAllowed)
    {
        m_ClearPasswordInConfigApiAllowed = p_ClearPasswordInConfigApiAllowed;
    }

    public PollLoggingAction getPollLoggingAction()
    {
        return m_PollLoggingAction;
    }

    public void setPollLoggingAction(PollLoggingAction p_PollLoggingAction)
    {
        m_PollLoggingAction = p_PollLoggingAction;
    }

    public DurationSpec getShutdownTimeout()
    {
        return m_ShutdownTimeout;
    }

    public void setShutdownTimeout(DurationSpec p_ShutdownTimeout)
    {
        if (positive(p_ShutdownTimeout))
        {
            m_ShutdownTimeout = p_ShutdownTimeout;
        }
    }

    public DurationSpec getNodeInfoReadTimeout()
    {
        return m_NodeInfoReadTimeout;
    }

    public void setNodeInfoReadTimeout(DurationSpec p_NodeInfoReadTimeout)
    {
        if (positive(p_NodeInfoReadTimeout))
        {
            m_NodeInfoReadTimeout = p_NodeInfoReadTimeout;
        }
    }

    public DurationSpec getHttpConnectTimeout()
    {
        return m_HttpConnectTimeout;
    }

    public void setHttpConnectTimeout(DurationSpec p_HttpConnectTimeout)
    {
        if (positive(p_HttpConnectTimeout))
        {
            m_HttpConnectTimeout = p_HttpConnectTimeout;
        }
    }

    public String getSqlErrorCodeIgnorePattern()
    {
        return m_SqlErrorCodeIgnorePattern;
    }

    /**
     * Compiles non-null input only to validate it and discards the Pattern. On a bad regex,
     * PatternSyntaxException is thrown before the assignment, so the previous value stays. Null
     * skips the check and is stored.
     */
    public void setSqlErrorCodeIgnorePattern(String p_SqlErrorCodeIgnorePattern) throws PatternSyntaxException
    {
        if(p_SqlErrorCodeIgnorePattern != null)
            Pattern.compile(p_SqlErrorCodeIgnorePattern); // may throw PatternSyntaxException
            
        m_SqlErrorCodeIgnorePattern = p_SqlErrorCodeIgnorePattern;
    }    

    public void setSqlIgnoreFaspFiles( boolean p_SqlIgnoreFaspFiles )
    {
       m_SqlIgnoreFaspFiles = p_SqlIgnoreFaspFiles; 
    }
    
    public String getSqlErrorMsgIgnorePattern()
    {
        return m_SqlErrorMsgIgnorePattern;
    }    

    public boolean getSqlIgnoreFaspFiles()
    {
        return m_SqlIgnoreFaspFiles;
    }    
    
    /**
     * Same validation as the code pattern setter: a bad regex throws and leaves the field
     * unchanged.
     */
    public void setSqlErrorMsgIgnorePattern(String p_SqlErrorMsgIgnorePattern) throws PatternSyntaxException
    {
        if(p_SqlErrorMsgIgnorePattern != null)
            Pattern.compile(p_SqlErrorMsgIgnorePattern); // may throw PatternSyntaxException
            
        m_SqlErrorMsgIgnorePattern = p_SqlErrorMsgIgnorePattern;
    }

    
    /**
     * Delegates so that printing or logging the object shows the full settings table.
     */
    @Override
    public String toString()
    {
        return toPrintString();
    }

    /**
     * Builds a header line, then one line per setting. Each value is routed by overload: booleans
     * print as enabled or disabled, durations go through toDurationString, and everything else
     * goes through String.valueOf.
     */
    public String toPrintString()
    {
        // make sure this list is consistent with fields initialized in
        // 'initFrom'
        StringBuilder sb = new StringBuilder();
        sb.append("Configuration\n");

        appendField(sb, "UUID", m_UUID);
        appendField(sb, "PollingPeriod", m_PollingPeriod);
        appendField(sb, "PollingReadTimeout", m_PollingReadTimeout);
        appendField(sb, "PollingResponseLogging", m_PollLoggingAction);
        appendField(sb, "KeepAlivePeriod", m_KeepAlivePeriod);
        appendField(sb, "KeepAliveTimeout", m_KeepAliveTimeout);
        appendField(sb, "RetrieveFileTransferStats",
                m_RetrieveFileTransferStatsEnabled);
        appendField(sb, "NodeResolutionPeriod", m_NodeResolutionPeriod);
        appendField(sb, "NodeRemovalPeriod", m_NodeRemovalPeriod);
        appendField(sb, "NodeInErrorRemovalPeriod",
                m_NodeInErrorRemovalPeriod);
        appendField(sb, "NodeInfoReadTimeout", m_NodeInfoReadTimeout);
        appendField(sb, "MaxConcurrentPollsCount",
                m_MaxConcurrentPollsCount);
        appendField(sb, "DbReconnectPeriod", m_DbReconnectPeriod);
        appendField(sb, "DbRetriesOnDeadlock", m_DbRetriesOnDeadlock);
        appendField(sb, "DeadlockCheckPeriod", m_DeadlockCheckPeriod);
        appendField(sb, "DeadlockAction", m_DeadlockAction);
        appendField(sb, "DeadlockScript", m_DeadlockScript);
        appendField(sb, "FaspexSessionFiltering",
                m_FaspexSessionFilteringEnabled);
        appendField(sb, "PersistenceUnit", m_PersistenceUnit);
        appendField(sb, "PurgeStats", m_PurgeStatsEnabled);
        appendField(sb, "PurgeStatsMinAge", m_PurgeStatsMinAge);
        appendField(sb, "PurgeStatsPeriod", m_PurgeStatsPeriod);
        appendField(sb, "SharesUserConversion",
                m_SharesUserConversionEnabled);
        appendField(sb, "SharesSessionFiltering",
                m_SharesSessionFilteringEnabled);
        appendField(sb, "ApiQueuePollingPeriod", m_ApiQueuePollingPeriod);
        appendField(sb, "ApiQueueKeepAliveTimeout",
                m_ApiQueueKeepAliveTimeout);
        appendField(sb, "TransferCleanupPeriod", m_TransferCleanupPeriod);
        appendField(sb, "TransferCleanupSafetyInterval",
                m_TransferCleanupSafetyInterval);
        appendField(sb, "PasswordEncryption", m_PasswordEncryptionEnabled);
        // The getter's boolean result selects the enabled/disabled overload, just as the boolean
        // fields do.
        appendField(sb, "ClearPasswordsInConfigApiAllowed",
                isClearPasswordInConfigApiAllowed());
        appendField(sb, "ShutdownTimeout", m_ShutdownTimeout);
        appendField(sb, "HttpConnectTimeout", m_HttpConnectTimeout);
        appendField(sb, "SqlErrorCodeIgnorePattern", m_SqlErrorCodeIgnorePattern);
        appendField(sb, "SqlErrorMsgIgnorePattern", m_SqlErrorMsgIgnorePattern);
        
        return sb.toString();
    }

    /**
     * Maps booleans to words so flags read uniformly in the table.
     */
    private void appendField(StringBuilder p_Sb, String p_Label,
            boolean p_Value)
    {
        appendField(p_Sb, p_Label, p_Value ? "enabled" : "disabled");
    }

    /**
     * Durations are shortened to unit notation before going through the generic formatter.
     */
    private void appendField(StringBuilder p_Sb, String p_Label,
            DurationSpec p_Value)
    {
        appendField(p_Sb, p_Label, toDurationString(p_Value));
    }

    /**
     * Right-aligns the label in 30 columns; longer labels are not cut. String.valueOf prints null
     * as "null".
     */
    private void appendField(StringBuilder p_Sb, String p_Label,
            Object p_Value)
    {
        p_Sb.append(String.format("%30s = %s\n", p_Label, String.valueOf(p_Value)));
    }

    /**
     * Renders milliseconds as at most two of ms, s, m and h, plus any day count. For example,
     * 65000 ms splits into ms 0, s 5, m 1 and prints "1m 5s", and 86400000 leaves only d 1 and
     * prints "1d". A third non-zero unit below days, such as 3723000 ms (1h 2m 3s), falls back to
     * DurationSpec.toString instead.
     */
    private static String toDurationString(DurationSpec p_Spec)
    {
        if (p_Spec == null)
        {
            return "null";
        }

        long val = p_Spec.getMillis();
        // Zero has no non-zero part, so it is handled here; the loop below would otherwise build
        // an empty string.
        if (val == 0)
        {
            return "0";
        }

        long[] parsed =
            {
                0, 0, 0, 0, 0
            };
        int[] divs =
            {
                1000, 60, 60, 24
            };
        String[] units =
            {
                "ms", "s", "m", "h", "d"
            };
        int count = 0;
        // Takes each unit by remainder and quotient, smallest first; whatever remains after hours
        // is the day count.
        for (int i = 0; i < divs.length; i++)
        {
            parsed[i] = val % divs[i];
            val /= divs[i];
            if (parsed[i] > 0)
            {
                // Post-increment lets the first two non-zero parts pass, and the third triggers
                // the fallback. Days are assigned after the loop and never counted, so "1d 1h 1m"
                // is still built here.
                if (count++ > 1)
                {
                    return p_Spec.toString(); // simply use the default duration
                                              // format
                }
            }
        }
        parsed[4] = val;

        StringBuilder sb = new StringBuilder();
        // Walks from days down to milliseconds so the largest unit comes first, skipping zero
        // parts and separating the rest with single spaces.
        for (int i = parsed.length - 1; i >= 0; i--)
        {
            if (parsed[i] != 0)
            {
                if (sb.length() > 0)
                {
                    sb.append(" ");
                }
                sb.append(parsed[i] + units[i]);
            }
        }

        return sb.toString();
    }

    /**
     * Null, zero and negative durations count as not positive, so the guarded setters keep their
     * old value for them.
     */
    private boolean positive(DurationSpec p_Spec)
    {
        return p_Spec != null && p_Spec.getMillis() > 0;
    }

    public long getStatsCollectorVersion()
    {
        return m_StatsCollectorVersion;
    }

    /**
     * Plain store; initFrom never calls this.
     */
    public void setStatsCollectorVersion(long schemaVersion)
    {
        m_StatsCollectorVersion = schemaVersion;
    }
}
