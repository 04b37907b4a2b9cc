/*
 * Shared message logged by admin tasks when they finish successfully.
 */
package com.solrafen.statscollector.tools;

/**
 <p>Application-specific constants.</p>
 */
public class AdminAppConstants
{
  
  public static final String MSG_COMPLETED = "Completed.";
  
}
