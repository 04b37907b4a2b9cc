/*
 * Holds one shared constant, the default node port 40001.
 */
package com.solrafen.statscollector;

public class Defaults {
  public static final int DEFAULT_NODE_WS_PORT = 40001;
}
