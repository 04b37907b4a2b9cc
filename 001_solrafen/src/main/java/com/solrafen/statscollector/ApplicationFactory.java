/*
 * Bootstraps the application. init first builds the configuration, then a Guice injector from
 * modules that read that configuration. Building the configuration follows a fixed order:
 * command-line arguments become system properties, ApplicationPaths reads them, and the properties
 * file is loaded into system properties. After that the DNS cache is disabled, logging is
 * configured, and the merged properties and environment become StatsCollectorConfig.
 * getStatsCollector logs the paths and configuration, then asks the injector for the collector.
 * Protected methods are hooks a subclass can override.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.config.ConfigProps;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.datastore.DatastoreFactory;
import com.solrafen.statscollector.security.PasswordManager;
import com.solrafen.statscollector.security.SecurityConfig;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.PropertiesHelper;
import com.castify.common.util.SystemHelper;
import com.castify.common.util.clock.Clock;
import com.google.common.base.Ticker;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Scopes;
import com.google.inject.util.Modules;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.bridge.SLF4JBridgeHandler;

public class ApplicationFactory {
  /**
   * Stays null until init runs; the public constructor runs init, the protected one does not.
   */
  protected Injector m_Injector;

  protected StatsCollectorConfig m_Config;

  protected String[] m_CmdlineArgs;

  public ApplicationFactory(String[] p_Args) {
    init(p_Args);
  }

  /**
   * Leaves every field null; a subclass using this constructor has to call init before getInstance
   * or getStatsCollector.
   */
  protected ApplicationFactory() {
  }

  /**
   * A null argument array becomes an empty one. Configuration must come before the injector
   * because createGuiceModule passes m_Config to every module.
   */
  protected ApplicationFactory init(String... p_Args) {
    if (p_Args == null) {
      p_Args = new String[0];
    }

    m_Config = createConfig(p_Args);
    m_Injector = createInjector(createGuiceModule());

    return this;
  }

  public <T> T getInstance(Class<T> p_Class) {
    return m_Injector.getInstance(p_Class);
  }

  /**
   * The configuration logged is the m_Config instance that GuiceModule binds with toInstance.
   */
  public StatsCollector getStatsCollector() throws IOException {
    getLogger().info(m_Injector.getInstance(ApplicationPaths.class).toPrintString());
    getLogger().info(m_Injector.getInstance(StatsCollectorConfig.class).toPrintString());

    return m_Injector.getInstance(StatsCollector.class);
  }

  protected Injector createInjector(Module p_Module) {
    return Guice.createInjector(p_Module);
  }

  /**
   * Guice fails at injector creation when two combined modules bind the same key, so each binding
   * belongs in exactly one of these modules.
   */
  protected Module createGuiceModule() {
    return Modules.combine(new GuiceModule(m_Config),
                           DatastoreFactory.createGuiceModule(m_Config),
                           StatsCollectorFactory.createGuiceModule());
  }

  protected void redirectStandardIoStreams() {
    // Boolean.getBoolean is true only for the value "true" in any case, so redirection stays on
    // unless that property is explicitly "true".
    if (!Boolean.getBoolean(ConfigProps.PROP_STATSCOLLECTOR_STDIOREDIRECT_DISABLED)) {
      LogHelper.redirectStdOut("STD_OUT");
      LogHelper.redirectStdErr("STD_ERR");
    }
  }

  /**
   * A null value leaves any existing property untouched, and the effective value is returned.
   * Example: environment unset and -D gave "debug" returns "debug"; neither set returns null.
   */
  protected String setSysProp(String p_Name, String p_Value) {
    if (p_Value != null) {
      System.setProperty(p_Name, p_Value);
    }

    return System.getProperty(p_Name);
  }

  protected void configureHttpClientLogging() {
    // Defaults are applied only when absent, so values from the command line or the loaded
    // properties file take precedence.
    if (System.getProperty("org.apache.commons.logging.Log") == null) {
      System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
    }

    if (System.getProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient") == null) {
      System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", "warn");
    }
  }

  protected Logger getLogger() {
    return LoggerFactory.getLogger(ApplicationFactory.class);
  }

  protected void printSysPropsAndEnvironment() {
    Logger log = getLogger();
    // Returns early so the large properties-and-environment string is built only when debug output
    // will be written.
    if (!log.isDebugEnabled()) {
      return;
    }
    log.debug(SystemHelper.propsAndEnvToString());
  }

  protected void printArgs(String[] p_Args) {
    getLogger().info("Command line arguments: " + SystemHelper.argsToString(p_Args));
  }

  protected void printVersion() {
    getLogger().warn(getVersion());
  }

  /**
   * Example result shape: "<VERSION> / Java <runtime version> <vendor> / <os name>, <os version>,
   * <arch>".
   */
  public static String getVersion() {
    String javaInfo = "Java " + System.getProperty("java.runtime.version") + " " + System.getProperty("java.vendor");
    String os = System.getProperty("os.name") + ", " + System.getProperty("os.version") + ", " + System.getProperty("os.arch");
    return Version.VERSION + " / " + javaInfo + " / " + os;
  }

  protected void configureLogging(ApplicationPaths p_ApplicationPaths) {
    // Points logback at the config folder's logback.xml unless a location was already given as a
    // system property.
    if (System.getProperty("logback.configurationFile") == null) {
      System.setProperty("logback.configurationFile", p_ApplicationPaths.getLogbackXmlPath().getPath());
    }

    // An environment variable with the property's own name overrides the property. A relative
    // directory is made absolute against the installation path, so "logs" under "/opt/app" becomes
    // "/opt/app/logs".
    String logDir = setSysProp(ConfigProps.PROP_STATSCOLLECTOR_LOG_DIR, System.getenv(ConfigProps.PROP_STATSCOLLECTOR_LOG_DIR));
    if (logDir != null) {
      File f = new File(logDir);
      if (!f.isAbsolute()) {
        f = new File(p_ApplicationPaths.getInstallationPath(), logDir);

        System.setProperty(ConfigProps.PROP_STATSCOLLECTOR_LOG_DIR, f.getAbsolutePath());
      }
    }
    setSysProp(ConfigProps.PROP_STATSCOLLECTOR_LOG_LEVEL, System.getenv(ConfigProps.PROP_STATSCOLLECTOR_LOG_LEVEL));

    // Routes java.util.logging records into SLF4J so they reach the same logback output.
    SLF4JBridgeHandler.install();

    configureHttpClientLogging();

    redirectStandardIoStreams();
  }

  protected StatsCollectorConfig createConfig(String[] p_Args) {
    // Sets sys props from command line arguments
    m_CmdlineArgs = SystemHelper.filterAndSetSysProps(p_Args);

    // Must be created after p_Args is processed
    ApplicationPaths applicationPaths = new ApplicationPaths();

    // Sets sys props from stats-collector.properties file
    loadConfigFile(applicationPaths);

    // The JDK reads these address-cache properties once, so they are set during startup before any
    // lookup happens.
    disableDnsCache();

    // Logging can be configured only after config file/env are processed
    // to get logging config file in stats-collector.properties and logback.xml location overrides
    configureLogging(applicationPaths);

    printVersion();

    // Now we can log the cmdline arguments because the logging is set up
    printArgs(p_Args);

    printSysPropsAndEnvironment();

    // Merged only after every system property above has been set, so the config sees arguments,
    // file entries and environment overrides.
    Properties props = SystemHelper.mergePropsAndEnv();
    return createConfig(applicationPaths, props);
  }

  /**
   * Separate overload lets a subclass build its own config from the resolved paths and merged
   * properties.
   */
  protected StatsCollectorConfig createConfig(ApplicationPaths p_ApplicationPaths, Properties p_Props) {
    return new StatsCollectorConfig(p_ApplicationPaths, p_Props);
  }

  protected void disableDnsCache() {
    // Disable caching of positive and negative DNS lookups
    System.setProperty("sun.net.inetaddr.ttl", "0");
    System.setProperty("sun.net.inetaddr.negative.ttl", "0");
  }

  /**
   * Null until createConfig has run.
   */
  public String[] getCmdlineArgs() {
    return m_CmdlineArgs;
  }

  protected void loadConfigFile(ApplicationPaths p_ApplicationPaths) {
    String configFile = p_ApplicationPaths.getConfigFilePath().getPath();
    try {
      // Loading straight into System.getProperties makes every file entry visible through
      // System.getProperty, which ApplicationPaths and logging setup then read.
      PropertiesHelper.LoadProperties(configFile, System.getProperties());
    } catch (Exception ex) {
      // A missing or invalid config file is not an error, the application still runs
      getLogger().warn("Cannot load configuration file [" + configFile + "]: " + ex);
    }
  }

  public static class GuiceModule extends AbstractModule {
    private final StatsCollectorConfig m_Config;

    public GuiceModule(StatsCollectorConfig p_Config) {
      m_Config = p_Config;
    }

    @Override
    @SuppressWarnings({"unchecked",
                       "rawtypes"})
    protected void configure() {
      // Bound as instances, so every injected component shares one Clock and the system Ticker.
      bind(Clock.class).toInstance(new Clock.Default());
      bind(Ticker.class).toInstance(Ticker.systemTicker());
      bind(StatsCollectorConfig.class).toInstance(m_Config);

      // Requests for the SecurityConfig interface get one keystore-backed instance per injector.
      bind(SecurityConfig.class).to(SecurityConfig.FromKeystore.class).in(Scopes.SINGLETON);
      bind(PasswordManager.class).in(Scopes.SINGLETON);
      bind(DatastoreFactory.class).in(Scopes.SINGLETON);
    }
  }
}
