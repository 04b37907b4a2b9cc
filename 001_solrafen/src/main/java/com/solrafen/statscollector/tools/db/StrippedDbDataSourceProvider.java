package com.solrafen.statscollector.tools.db;

import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.datastore.DatastoreConfigurator;
import com.solrafen.statscollector.datastore.JdbcDataSourceProvider;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.Properties;

/**
 * The JdbcDataSourceProvider cannot connect to a non-existing database, which is necessary
 * when creating or recreating the stats-collector database.
 * This class strips away the db name part from the JDBC connect url and returns it separately.
 */
public class StrippedDbDataSourceProvider extends JdbcDataSourceProvider
{
  private String m_DbName;

  @Inject
  public StrippedDbDataSourceProvider
  (@Named("JdbcDataSourceProvider.PersistenceUnit") String p_PersistenceUnit,
   @Named("JdbcDataSourceProvider.CheckDbConnectivity") boolean p_CheckDbConnectivity,
   ApplicationPaths p_ApplicationPaths,
   DatastoreConfigurator p_DatastoreConfigurator)
  {
    super(p_PersistenceUnit, p_CheckDbConnectivity, p_ApplicationPaths, p_DatastoreConfigurator);
  }

  @Override
  protected Properties loadPersistenceProps(String p_PersistenceUnit,
    Properties p_Properties) throws RuntimeException
  {
    Properties props = super.loadPersistenceProps(p_PersistenceUnit, p_Properties);
    String url = props.getProperty("jdbcUrl");
    if (url == null)
      throw new IllegalArgumentException("JDBC connect URL is null!");

    // Connection parameters after the database name ("?...") stay in the URL.
    int params = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
    int index = url.lastIndexOf('/', params);
    if (index < 0)
      throw new IllegalArgumentException("JDBC connect URL invalid [" + url + "]: no database specified");

    m_DbName = url.substring(index + 1, params);
    props.setProperty("jdbcUrl", url.substring(0, index + 1) + url.substring(params));
    return props;
  }

  /**
   * This is null until loadPersistenceProps has run.
   */
  public String getDbName()
  {
    return m_DbName;
  }
}
