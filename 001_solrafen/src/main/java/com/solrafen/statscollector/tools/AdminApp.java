/*
 * Command-line entry point for the stats collector admin tool. It configures logging, parses the
 * arguments with JCommander into global options plus one of four subcommands, and handles help and
 * version requests before running the matching command. main turns run's return value or exception
 * into the process exit status: 0 on success or after help or version, 1 for unparseable
 * arguments, 2 when no command is given, -2 on user cancellation and -1 on any other failure.
 */
package com.solrafen.statscollector.tools;

import com.solrafen.statscollector.ApplicationFactory;
import com.solrafen.statscollector.tools.db.CancelledByUserException;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.util.SystemHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 <p>Main program.</p>
 */
public class AdminApp
{
  private final static Logger LOG;
  
  static
  {
    // Points Logback at its configuration file before any logger is created, because Logback reads
    // that setting when it initializes.
    LogbackHelper.configureFromClasspath(AdminApp.class, "../etc/logback-apps.xml");
    
    // load the LOG -- this part needs to be initialized AFTER Logback configuration.
    LOG = LoggerFactory.getLogger(AdminApp.class);
  }
  
  public static void main(String[] p_Args)
  {
    int exitStatus = 0;
    
    try
    {
      exitStatus = run(p_Args);
    }
    catch(CancelledByUserException ex)
    {
      LOG.error("Cancelled by user.");
      exitStatus = -2;
    }
    catch(Throwable ex)
    {
      exitStatus = -1;
      LogHelper.error(LOG, "", ex);
    }
    
    System.exit(exitStatus);
  }
  
  public static int run(String... p_Args) throws Exception
  {
    LOG.info("");
    LOG.info("#### Admin app invoked with: " + SystemHelper.argsToString(p_Args));
    
    if (LOG.isTraceEnabled())
      LOG.trace(SystemHelper.propsAndEnvToString());
    
    String command;
    BaseOptions baseOptions;
    
    // parse command line arguments
    Command[] commands = {new Command.DbCreate(), new Command.DbRecreate(),
                          new Command.DbMigrate(), new Command.RegenerateKeys()};
    // Each command object is registered with JCommander, which fills its annotated fields during
    // parse; the same instances are run later.
    JCommander jc = new JCommander();
    jc.setProgramName("stats-collector-admin");
    baseOptions = new BaseOptions();
    jc.addObject(baseOptions);
    
    for(Command c: commands)
      jc.addCommand(c);
    
    try
    {
      jc.parse(p_Args);
    }
    catch(ParameterException ex)
    {
      LOG.error("Invalid parameters: " + ex.getMessage());
      LOG.error(JCommanderHelper.usage(jc));
      return 1;
    }
    
    command = jc.getParsedCommand();
    
    // Help and version are checked before the command, so they work without a command. Help with
    // a command prints that command's usage below.
    if (baseOptions.isPrintHelp() && command == null)
    {
      LOG.warn(JCommanderHelper.usage(jc));
      return 0;
    }
    else if (baseOptions.isPrintVersion())
    {
      LOG.warn(ApplicationFactory.getVersion());
      return 0;
    }
    
    if (command == null)
    {
      LOG.error("No command specified!");
      LOG.error(JCommanderHelper.usage(jc));
      return 2;
    }
    if (baseOptions.isPrintHelp())
    {
      LOG.warn(JCommanderHelper.usage(jc, command));
      return 0;
    }
    LOG.warn("Running command [" + command + "]");
    
    // find the command
    for(Command c: commands)
    {
      // Matches the parsed name against each class's @Parameters commandNames, the same annotation
      // JCommander registered it under.
      for(String n: c.getClass().getAnnotation(Parameters.class).commandNames())
      {
        if (n.equals(command))
        {
          c.run();
          return 0;
        }
      }
    }
    
    throw new Exception("Command [" + command + "] not found!");
  }
  
}
