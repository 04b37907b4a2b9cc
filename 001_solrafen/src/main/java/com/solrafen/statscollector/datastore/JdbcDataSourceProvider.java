package com.solrafen.statscollector.datastore;

import com.solrafen.common.jdbc.JdbcHelper;
import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.config.ConfigProps;
import com.valrinex.protect.ProtectException;
import com.valrinex.protect.SecretFactory;
import com.valrinex.protect.SecretResolver;
import com.castify.common.datatype.DurationSpec;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.PropertiesHelper;
import com.castify.common.util.SystemHelper;
import com.castify.common.xml.DOMHelper;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.name.Named;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides the JDBC DataSource.
 *
 * Uses a HikariCP connection pool as data source.
 *
 * Frequently used properties can be supplied as -D... or environment variable, or from the *.yml file
 * given by statscollector.db.file:
 * statscollector.db.username
 * statscollector.db.password
 * statscollector.db.host                 (default localhost)
 * statscollector.db.port
 * statscollector.db.database
 */
public class JdbcDataSourceProvider implements Provider<DataSource>
{
    private final static Logger LOG = LoggerFactory.getLogger( JdbcDataSourceProvider.class );

    /**
     * Milliseconds to sleep between connection attempts in ensureDbConnectivity.
     */
    private static final int DB_INIT_RETRY_PERIOD = 1000;

    private final HikariDataSource m_DataSource;
    private final ApplicationPaths m_ApplicationPaths;
    /**
     * volatile so that the unlocked first check in get() sees the false written inside the lock.
     */
    private volatile boolean m_CheckDbConnectivity;

    @Inject
    public JdbcDataSourceProvider( @Named ("JdbcDataSourceProvider.PersistenceUnit") String p_PersistenceUnit,
                                   @Named ("JdbcDataSourceProvider.CheckDbConnectivity") boolean p_CheckDbConnectivity,
                                   ApplicationPaths p_ApplicationPaths,
                                   DatastoreConfigurator p_DatastoreConfigurator )
    {
        LOG.debug( "Using persistence unit [" + p_PersistenceUnit + "]" );
        m_CheckDbConnectivity = p_CheckDbConnectivity;
        m_ApplicationPaths = p_ApplicationPaths;
        // The pool is built eagerly here. Because initializationFailFast is false, an unreachable
        // database does not make construction fail.
        Properties props = loadPersistenceProps( p_PersistenceUnit, p_DatastoreConfigurator.createDatastoreProps() );
        HikariConfig config = new HikariConfig(props);
        m_DataSource = new HikariDataSource( config );
    }

    /**
     * Get JDBC URL used to connect to the database
     */
    public String getJdbUrl()
    {
        return m_DataSource.getJdbcUrl();
    }

    /**
     * Get a new JDBC connection bypassing datasource
     *
     * @return new database jdbc connection
     * @throws SQLException
     */
    public Connection getDirectConnection() throws SQLException
    {
        return getDirectConnection( getJdbUrl() );
    }

    /**
     * Get a new JDBC connection to a different jdbc url using the credentials of the datasource
     *
     * @param p_Url jdbc url
     * @return new database jdbc connection
     * @throws SQLException
     */
    public Connection getDirectConnection( String p_Url ) throws SQLException
    {
        // Passes the pool's dataSource properties, such as user and password, to the driver. The
        // connection is not pooled, so the caller must close it.
        return (DriverManager.getConnection( p_Url, m_DataSource.getDataSourceProperties() ));
    }

    /**
     * Try to connect to the database.
     *
     * @return cause of failure if unsuccessful, otherwise null
     * @throws SQLException if SQL configured error
     */
    public Exception tryConnection() throws SQLException
    {
        Connection conn = null;
        try
        {
            // Opened only to prove the database is reachable. The finally block hands it straight
            // back.
            conn = m_DataSource.getConnection();
            return null;
        }
        catch( SQLException ex )
        {
            // Configuration errors are rethrown instead of being returned as a retryable failure.
            if (JdbcHelper.isConfigError( ex ))
                throw ex;

            LogHelper.warn( LOG, "Failed to connect to database", ex );
            return ex;
        }
        finally
        {
            JdbcHelper.close( conn );
        }
    }

    /**
     * Ensure that database is accessible.
     *
     * Retry until success or thread interrupted.
     *
     * @throws RuntimeException on interrupt
     */
    public void ensureDbConnectivity()
    {
        int retryPeriodMs = DB_INIT_RETRY_PERIOD;
        String lastMessage = null;
        // Long.MIN_VALUE means nothing has been logged yet. It is tested explicitly, because now
        // minus Long.MIN_VALUE overflows to a negative number.
        long lastLog = Long.MIN_VALUE;
        for( ;; )
        {
            Exception connectEx;
            try
            {
                connectEx = tryConnection();
            }
            catch( Exception ex )
            {
                connectEx = ex;
            }
            if(connectEx == null)
                return;
            String msg = connectEx.toString();
            long now = System.currentTimeMillis();
            long diff = now - lastLog;
            // Logs the first failure, any change of message, and otherwise at most once every 30
            // seconds for a repeated message.
            if((lastLog == Long.MIN_VALUE) || (diff >= 30000) || !msg.equals( lastMessage ))
            {
                LogHelper.warn( LOG, "Failed to connect to database", connectEx );
                LOG.warn( "Retrying every " + DurationSpec.format( retryPeriodMs ) );
                lastMessage = msg;
                lastLog = now;
            }
            try
            {
                Thread.sleep( retryPeriodMs );
            }
            catch( InterruptedException ex )
            {
                throw new RuntimeException( "Shutdown during database initialization" );
            }
        }
    }

    protected Properties loadPersistenceProps( String p_PersistenceUnit,
                                               Properties p_Properties ) throws RuntimeException
    {
        File persistenceXml = m_ApplicationPaths.getPersistenceXmlPath();
        Properties props = null;
        InputStreamReader reader = null;
        try
        {
            // If persistence.xml is missing or unreadable, the reader stays null and only the
            // defaults and the supplied properties are used.
            reader = new InputStreamReader( new FileInputStream( persistenceXml ), "UTF-8" );
        }
        catch( Exception ex )
        {
            LOG.warn( "Cannot load [" + persistenceXml.getAbsolutePath() + "]: " + ex );
        }
        try
        {
            props = loadPersistenceProps( reader, p_PersistenceUnit, p_Properties );
            return props;
        }
        catch( Exception ex )
        {
            throw new RuntimeException( "Cannot read persistence info from [" + persistenceXml.getAbsolutePath() + "]" , ex );
        }
        finally
        {
            JdbcHelper.close( reader );
        }
    }

    /**
     * Load all property names and values from the persistence unit properties section.
     *
     * Property names starting with hibernate.connection get the JDBC connection properties prefix.
     * Property names starting with bonecp. are removed.
     * Property names starting with hikaricp. have their value assigned without prefix.
     *
     * @param p_PersistenceXml       Reader of persistence.xml or null
     * @param p_PersistenceUnit      Unit to load.
     * @param p_Properties           Common properties applied to each unit
     * @return Properties object
     * @throws Exception
     */
    public static Properties loadPersistenceProps( final Reader p_PersistenceXml,
                                                   final String p_PersistenceUnit,
                                                   final Properties p_Properties ) throws Exception
    {
        XPathFactory xpf = XPathFactory.newInstance();

        Properties props = new Properties();
        // Defaults go in first so that hikaricp.* entries and supplied properties can replace
        // them.
        props.setProperty( "dataSource.useLegacyDatetimeCode", "false" );
        props.setProperty( "maximumPoolSize", "5" ); // default is 10
        props.setProperty( "initializationFailFast", "false" );


        if(p_PersistenceXml != null)
        {
            Document doc = DOMHelper.getDocument( p_PersistenceXml );

            NodeList list = (NodeList) xpf.newXPath().compile(
                "/persistence/persistence-unit[@name='" + p_PersistenceUnit + "']/properties/property" ).evaluate(
                    doc, XPathConstants.NODESET );

            for(int i = 0; i < list.getLength(); i++)
            {
                Element element = (Element)list.item( i );
                String name = element.getAttribute( "name" );
                String value = element.getAttribute( "value" );

                // The password attribute holds a protected secret that is resolved to plain text.
                // If resolving fails, the raw attribute value is used as it is.
                if ((name != null) && name.equals( ConfigProps.PROP_HIBERNATE_CONNECTION_PASSWORD ))
                {
                    try
                    {
                        SecretResolver sr = SecretFactory.createResolver( value );
                        value = new String(sr.getSecret());
                    }
                    catch( ProtectException ex )
                    {
                        LOG.warn( "Unable to decrypt 'hibernate.connection.password' : " + ex);
                    }
                }

                // DOM returns "" for a missing attribute, so a property without a name matches no
                // prefix and is dropped.
                if((name != null) && (value != null))
                {
                    // Only two prefixes are kept. For example, hibernate.connection.url becomes
                    // dataSource.url and later jdbcUrl, and hikaricp.maximumPoolSize becomes
                    // maximumPoolSize.
                    if(name.startsWith( "hibernate.connection." ))
                    {
                        props.setProperty( "dataSource." + name.substring( "hibernate.connection.".length() ), value );
                    }
                    else if(name.startsWith( "hikaricp." ))
                    {
                        props.setProperty( name.substring( "hikaricp.".length() ), value );
                    }
                }
            }
        }

        if(p_Properties != null)
        {
            Properties connectionProps = SystemHelper.extractProps( p_Properties, "hibernate.connection.", false, true );
            // prefix and no conflict so we just add them
            connectionProps = prefixProps( connectionProps, "dataSource." );
            PropertiesHelper.addProperties( props, connectionProps );
        }

        // Prefixes are removed first, and the renames are applied to the filtered copy that is
        // returned.
        return remapProps( removeProps( props, "bonecp." ) );
    }

    /**
     * Changes the source in place. dataSource.username becomes dataSource.user, and dataSource.url
     * becomes the pool's jdbcUrl.
     */
    private static Properties remapProps( Properties p_Source )
    {
        SystemHelper.renameProp( p_Source, "dataSource.username", "dataSource.user" );
        SystemHelper.renameProp( p_Source, "dataSource.url", "jdbcUrl");

        return p_Source;
    }

    /**
     * Returns a new Properties without any key that starts with the prefix, and leaves the source
     * unchanged.
     */
    private static Properties removeProps( Properties p_Source,
                                           String p_Prefix )
    {
        Properties res = new Properties();
        Set<String> names = p_Source.stringPropertyNames();
        for (String name : names)
        {
            if(!name.startsWith( p_Prefix ))
                res.setProperty( name, p_Source.getProperty( name ) );
        }
        return res;
    }

    /**
     * For example, {user=a} with prefix "dataSource." gives {dataSource.user=a}. The source is
     * unchanged.
     */
    private static Properties prefixProps( Properties p_Source,
                                           String p_Prefix )
    {
        Properties res = new Properties();
        Set<String> names = p_Source.stringPropertyNames();
        for (String name : names)
        {
            res.setProperty( p_Prefix + name, p_Source.getProperty( name ) );
        }
        return res;
    }

    /**
     * Double-checked so the connectivity check runs once, on the first call, and blocks until the
     * database answers. Later calls skip the lock.
     */
    @Override
    public DataSource get()
    {
        if (m_CheckDbConnectivity)
        {
            synchronized (this)
            {
                if (m_CheckDbConnectivity)
                {
                    ensureDbConnectivity();
                    m_CheckDbConnectivity = false;
                }
            }
        }
        return m_DataSource;
    }


    /**
     * Closes the pool. The DataSource returned by get() cannot hand out connections afterwards.
     */
    public void destroy()
    {
        m_DataSource.close();
    }

    /**
     * Get database connection info in one string.
     *
     * Password is not included in return string
     *
     * @return connection info of form <code>username</code>@<code>url</code>
     */
    public String getConnectionInfo()
    {
        // The user is kept as the driver property "user" (dataSource.user), not as the pool's username.
        return m_DataSource.getDataSourceProperties().getProperty( "user" ) + "@" + m_DataSource.getJdbcUrl();
    }
}
