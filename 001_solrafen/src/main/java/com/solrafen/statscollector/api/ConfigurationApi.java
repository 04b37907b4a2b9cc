/*
 * Declares the operations for adding a node's API configuration and for removing one, looked up by
 * host name or by reference UUID.
 */
package com.solrafen.statscollector.api;

import com.solrafen.statscollector.api.model.ApiException;
import com.solrafen.statscollector.api.model.NodeApiConfig;

public interface ConfigurationApi {
  void addNode(final NodeApiConfig p_Node) throws ApiException;

  void removeNodeByHostName(final String p_HostName) throws ApiException;

  void removeNodeByRefUuid(final String p_RefUuid) throws ApiException;
}
