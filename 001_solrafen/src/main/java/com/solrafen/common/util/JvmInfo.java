/*
 * Identifies this JVM: ID is PID and PARENT_PID joined by '/' (PID "12" with no parent gives
 * "12/n/a"), or a random UUID when PID is unset.
 */
package com.solrafen.common.util;

public class JvmInfo {
  private static final String UNKNOWN = "n/a";
  public static final String UUID = java.util.UUID.randomUUID().toString();
  public static final String PID = System.getProperty("commons.daemon.process.id", UNKNOWN);
  public static final String PARENT_PID = System.getProperty("commons.daemon.process.parent", UNKNOWN);
  public static final String ID = UNKNOWN.equals(PID) ? UUID : (PID + '/' + PARENT_PID);
}
