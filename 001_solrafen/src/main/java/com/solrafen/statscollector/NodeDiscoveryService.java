/*
 * Declares starting, destroying and notifying a discovery service of node configuration changes.
 */
package com.solrafen.statscollector;

public interface NodeDiscoveryService {

  void start();
  void destroy();
  void nodeConfigChanged();
}
