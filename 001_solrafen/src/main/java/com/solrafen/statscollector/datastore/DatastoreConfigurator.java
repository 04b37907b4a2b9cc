/*
 * Builds the connection properties for the database pool from system properties or environment
 * variables, which can first be seeded from a YAML file. createDatastoreProps runs loadDbFile
 * first, which copies the chosen scheme's host, port, username, password and database entries into
 * JVM system properties under the same keys the later lookups use. Username and password are then
 * mapped to the hibernate connection keys. Host, port and database are joined into a MySQL JDBC
 * URL.
 */
package com.solrafen.statscollector.datastore;

import com.solrafen.common.yaml.YamlHelper;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.config.ConfigProps;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.SystemHelper;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class DatastoreConfigurator
{
    private final static Logger LOG = LoggerFactory.getLogger( DatastoreConfigurator.class );

    private final ApplicationPaths m_ApplicationPaths;

    @Inject
    public DatastoreConfigurator( ApplicationPaths p_ApplicationPaths )
    {
        m_ApplicationPaths = p_ApplicationPaths;
    }

    /**
     * Make datastore properties from configurable properties
     *
     * @return properties with delta to database
     */
    public Properties createDatastoreProps()
    {
        // Must run before the lookups below, since it fills the system properties they ask for.
        loadDbFile();

        Properties props = new Properties();
        // A missing username or password leaves its key out instead of setting an empty value.
        addPropOrEnvIfNotNull( props, ConfigProps.PROP_STATSCOLLECTOR_DB_USERNAME, ConfigProps.PROP_HIBERNATE_CONNECTION_USERNAME );
        addPropOrEnvIfNotNull( props, ConfigProps.PROP_STATSCOLLECTOR_DB_PASSWORD, ConfigProps.PROP_HIBERNATE_CONNECTION_PASSWORD );

        // Note: connection.url is optional, but if any of its parts is specified we must be able to build the URL.
        String host = SystemHelper.getPropOrEnv( ConfigProps.PROP_STATSCOLLECTOR_DB_HOST );
        String port = SystemHelper.getPropOrEnv( ConfigProps.PROP_STATSCOLLECTOR_DB_PORT );
        String db = SystemHelper.getPropOrEnv( ConfigProps.PROP_STATSCOLLECTOR_DB_DATABASE );

        // The URL is only built when at least one part is given; with none, the returned
        // properties hold no URL key.
        if(host != null || port != null || db != null)
        {
            if(host == null)  // default
                host = "localhost";

            String adapter = SystemHelper.getPropOrEnv( ConfigProps.PROP_STATSCOLLECTOR_DB_ADAPTER );
            String connectionUrl = null;
            // An unset adapter is treated as mysql; any other value only logs a warning and leaves
            // the URL out.
            if ("mysql".equals( adapter ) || (adapter == null))
            {
                connectionUrl = buildMySqlConnectionUrl( host, port, db );
            }
            else {
                LOG.warn( "Unsupported database adapter [" + adapter + "]" );
            }

            if(connectionUrl != null)
                props.setProperty( ConfigProps.PROP_HIBERNATE_CONNECTION_URL, connectionUrl );
        }

        return props;
    }

    void loadDbFile()
    {
        // Only a system property, not an environment variable, names the file; without it nothing
        // is loaded.
        String dbFilePath = System.getProperty( ConfigProps.PROP_STATSCOLLECTOR_DB_FILE );
        if(dbFilePath == null)
            return;
        File dbFile = new File( dbFilePath );
        // Relative paths resolve against the installation directory.
        if(!dbFile.isAbsolute())
            dbFile = new File( m_ApplicationPaths.getInstallationPath(), dbFilePath );
        // Selects which top-level YAML entry to read, defaulting to production.
        String scheme = System.getProperty( ConfigProps.PROP_STATSCOLLECTOR_DB_FILE_SCHEME, "production" );

        Yaml parser = YamlHelper.createStringParser();
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream( dbFile );
            @SuppressWarnings("unchecked")
            HashMap<String, HashMap<String, String>> maps = (HashMap<String, HashMap<String, String>>) parser.load( fis );
            // A scheme missing from the file gives null, so the first copy call throws; that is
            // also only logged.
            HashMap<String, String> map = maps.get( scheme );
            Properties sysprops = System.getProperties();
            // Writing into the JVM system properties replaces any value already set under the same
            // key, including one given with -D, and applies process-wide.
            copy( map, "host", sysprops, ConfigProps.PROP_STATSCOLLECTOR_DB_HOST );
            copy( map, "port", sysprops, ConfigProps.PROP_STATSCOLLECTOR_DB_PORT );
            copy( map, "username", sysprops, ConfigProps.PROP_STATSCOLLECTOR_DB_USERNAME );
            copy( map, "password", sysprops, ConfigProps.PROP_STATSCOLLECTOR_DB_PASSWORD );
            copy( map, "database", sysprops, ConfigProps.PROP_STATSCOLLECTOR_DB_DATABASE );
        }
        catch(Exception ex)
        {
            LogHelper.warn( LOG, "Cannot load db configuration file [" + dbFile + "]", ex );
        }
        finally
        {
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch(IOException ex)
                {
                    // no more to do
                }
            }
        }
    }

    private static void copy( HashMap<String, String> p_Map,
                              String p_SrcKey,
                              Map<Object, Object> p_Dst,
                              String p_DstKey )
    {
        // An absent key leaves the destination untouched.
        Object val = p_Map.get( p_SrcKey );
        if(val == null)
            return;
        p_Dst.put( p_DstKey, val );
    }

    /**
     * Create MySql connection url.
     *
     * Any url parts can be null.
     *
     * @param p_Host hostname or null
     * @param p_Port port or null
     * @param p_Db database name of null
     * @return connection url
     */
    public static String buildMySqlConnectionUrl( String p_Host,
                                                  String p_Port,
                                                  String p_Db )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "jdbc:mysql://" );
        if(p_Host != null)
            sb.append( p_Host );
        if(p_Port != null)
            sb.append( ":" ).append( p_Port );
        sb.append( "/" );
        if(p_Db != null)
            sb.append( p_Db );
        return sb.toString();
    }

    /**
     * Adds the source property value or if missing the environment variable value to the target properties.
     * The addition is only done if there was at least one value available.
     *
     * @param p_TargetProps      Target properties table.
     * @param p_SourcePropName   Source property name.
     * @param p_TargetPropName   Target property name for registration
     */
    private static void addPropOrEnvIfNotNull( final Properties p_TargetProps, final String p_SourcePropName,
                                               final String p_TargetPropName )
    {
        final String val = SystemHelper.getPropOrEnv( p_SourcePropName );
        if (val == null)
        {
            return;
        }
        p_TargetProps.setProperty( p_TargetPropName, val );
    }

}
