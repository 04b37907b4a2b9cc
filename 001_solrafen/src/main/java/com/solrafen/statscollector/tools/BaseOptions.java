/*
 * Global flags that JCommander parses ahead of any subcommand. AdminApp reads them through the
 * getters to decide whether to print help or version instead of running a command.
 */
package com.solrafen.statscollector.tools;

import com.beust.jcommander.Parameter;

/**
 <p>Root level options.</p>
 */
public class BaseOptions
{
  @Parameter(names={"-h", "--help"}, description = "Print this help message, then exit.", help = true)
  private boolean m_PrintHelp = false;
  
  @Parameter(names={"-A", "--version"}, description="Print version information, then exit.", help = true)
  private boolean m_PrintVersion = false;
  
  /**
   * hidden = true keeps this flag out of the printed usage.
   */
  @Parameter(names={"--license-terms"}, description="Print the license terms, then exit.", hidden = true)
  private boolean m_PrintLicenseTerms = false;
  
  public boolean isPrintHelp()
  {
    return m_PrintHelp;
  }
  
  public boolean isPrintVersion()
  {
    return m_PrintVersion;
  }
  
  public boolean isPrintLicenseTerms()
  {
    return m_PrintLicenseTerms;
  }
  
}
