/*
 * Adapts ApplicationFactory for the admin tools: the version goes to the info log, while argument,
 * property and environment dumps and standard stream redirection are suppressed.
 */
package com.solrafen.statscollector.tools;

import com.solrafen.statscollector.ApplicationFactory;

/**
 * <p>DI helper.</p>
 */
public class ToolsFactory extends ApplicationFactory {
  public ToolsFactory(String[] p_Args) {
    super(p_Args);
  }

  protected ToolsFactory() {
  }

  @Override
  protected void printVersion() {
    getLogger().info(getVersion());
  }

  @Override
  protected void printArgs(String[] p_Args) {
    // already printed
  }

  @Override
  protected void printSysPropsAndEnvironment() {
    // already printed
  }

  @Override
  protected void redirectStandardIoStreams() {
  }

}
