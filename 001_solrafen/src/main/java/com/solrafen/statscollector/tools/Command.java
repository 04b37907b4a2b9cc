/*
 * Defines the admin tool's subcommands as nested implementations of one interface. Each is tagged
 * with the JCommander command name and description that AdminApp registers and matches against.
 * The three database commands follow one pattern: JCommander fills their delegated installer
 * options, run builds a DbSchemaInstaller from them, calls one operation, and destroys the
 * installer in a finally block so it is released even when the operation throws. The key
 * regeneration command instead gets its dependencies from ToolsFactory and updates the stored
 * public key.
 */
package com.solrafen.statscollector.tools;

import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.security.SecurityConfig;
import com.solrafen.statscollector.tools.db.DbSchemaInstaller;
import com.solrafen.statscollector.tools.db.DbSchemaInstallerOptions;
import com.beust.jcommander.Parameters;
import com.beust.jcommander.ParametersDelegate;
import com.castify.common.security.KeyHelper;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 <p>A command that gets invoked from the admin application.</p>
 */
public interface Command
{
  /**
   <p>Run the command.</p>
   
   @throws Exception in case of errors.
   */
  public void run() throws Exception;
  
  /**
   * Create the database and schema.
   */
  @Parameters(commandNames={"db-create"}, commandDescription=
      "Create database and schema.<br>" +
      "The settings for connecting to the MySQL server are read from the database configuration file etc/persistence.xml, which has to be edited prior to running this command. " +
      "The following settings should be adapted as necessary:<br>" +
      "  <property name=\"hibernate.connection.url\" value=\"jdbc:mysql://127.0.0.1:4406/stats_collector\"/><br>" +
      "  <property name=\"hibernate.connection.username\" value=\"user\"/><br>" +
      "  <property name=\"hibernate.connection.password\" value=\"name\"/><br>" +
      "where 'solrafen_stats_collector' is the default name of the database that will be created.")
  public static class DbCreate implements Command
  {
    
    // @ParametersDelegate makes the installer options' own flags valid for this command, so they
    // are set before run is called.
    @ParametersDelegate
    private DbSchemaInstallerOptions m_Options = new DbSchemaInstallerOptions();
    
    @Override
    public void run() throws Exception
    {
      DbSchemaInstaller installer = new DbSchemaInstaller(m_Options);
      try
      {
        installer.createDatabase();
      }
      finally
      {
        // Runs whether createDatabase succeeds or throws, so the installer is released before any
        // exception reaches AdminApp.
        installer.destroy();
      }
    }
    
  }
  
  @Parameters(commandNames={"db-recreate"}, commandDescription=
      "Drop the current database (including all data) and re-create it.")
  public static class DbRecreate implements Command
  {
    
    @ParametersDelegate
    private DbSchemaInstallerOptions m_Options = new DbSchemaInstallerOptions();
    
    @Override
    public void run() throws Exception
    {
      DbSchemaInstaller installer = new DbSchemaInstaller(m_Options);
      try
      {
        installer.recreateDatabase();
      }
      finally
      {
        installer.destroy();
      }
    }
    
  }
  
  @Parameters(commandNames={"db-migrate"}, commandDescription=
      "Migrate the DB schema to the latest version")
  public static class DbMigrate implements Command
  {
    
    @ParametersDelegate
    private DbSchemaInstallerOptions m_Options = new DbSchemaInstallerOptions();
    
    @Override
    public void run() throws Exception
    {
      DbSchemaInstaller installer = new DbSchemaInstaller(m_Options);
      try
      {
        installer.migrateDatabase();
      }
      finally
      {
        installer.destroy();
      }
    }
    
  }
  
  @Parameters(commandNames={"regenerate-keys"}, commandDescription=
      "Re-generate security keys.<br>" +
      "WARNING: running this command will invalidate all configured target nodes.")
  public static class RegenerateKeys implements Command
  {
    
    private static final Logger LOG = LoggerFactory.getLogger(RegenerateKeys.class);
    
    @Override
    public void run() throws Exception
    {
      LOG.warn("Re-generating security keys...");
      
      // No command-line arguments are forwarded to the factory here.
      ToolsFactory factory = new ToolsFactory(null);
      
      ApplicationPaths ap = factory.getInstance(ApplicationPaths.class);
      File keystoreFile = ap.getKeystorePath();
      
      // A missing keystore is accepted. An existing one that cannot be deleted aborts the command
      // before SecurityConfig is obtained or the datastore is touched.
      if (keystoreFile.exists() && !keystoreFile.delete())
        throw new Exception("Cannot delete keystore [" + keystoreFile + "]");
      
      // Obtained only after the keystore file is gone, so it is built while no keystore exists at
      // that path.
      SecurityConfig securityConfig = factory.getInstance(SecurityConfig.class);
      
      // update datastore
      Datastore datastore = factory.getInstance(Datastore.class);
      // The public key is PEM-encoded and replaces the one held by the datastore, which is then
      // destroyed.
      datastore.replacePublicKey(KeyHelper.encodePem(securityConfig.getPublicKey()));
      datastore.destroy();
      
      LOG.warn(AdminAppConstants.MSG_COMPLETED);
    }
    
  }
  
}
