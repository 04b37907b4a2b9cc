/*
 * Carries out the configuration operations against the injected Datastore. Adding a node writes
 * the config first and only then tells the NodeDiscoveryService that the node configuration
 * changed; the two remove methods only call the datastore. Every method logs the request. Any
 * exception from these calls is logged as a warning and rethrown as an ApiException that holds the
 * original cause and a message naming the node.
 */
package com.solrafen.statscollector.api.impl;

import com.solrafen.statscollector.Datastore;
import com.solrafen.statscollector.NodeDiscoveryService;
import com.solrafen.statscollector.api.ConfigurationApi;
import com.solrafen.statscollector.api.model.ApiException;
import com.solrafen.statscollector.api.model.NodeApiConfig;
import com.castify.common.slf4j.LogHelper;
import com.google.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationApiImpl implements ConfigurationApi {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigurationApiImpl.class);

  private final Datastore m_Datastore;
  private final NodeDiscoveryService m_NodeDiscoveryService;

  @Inject
  public ConfigurationApiImpl(final Datastore p_Datastore,
      final NodeDiscoveryService p_NodeDiscoveryService) {
    m_Datastore = p_Datastore;
    m_NodeDiscoveryService = p_NodeDiscoveryService;
  }

  @Override
  public void addNode(final NodeApiConfig p_Node) throws ApiException {
    LOG.info("Adding node config " + p_Node);
    // If the datastore write throws, nodeConfigChanged is skipped; if the notification throws
    // after a successful write, the caller still gets an ApiException even though the config is
    // stored.
    try {
      m_Datastore.addNodeApiConfig(p_Node);
      m_NodeDiscoveryService.nodeConfigChanged();
    } catch (Exception ex) {
      final String msg = "Cannot add node config " + p_Node;
      LogHelper.warn(LOG, msg, ex);
      throw new ApiException(msg, ex);
    }
  }

  @Override
  public void removeNodeByHostName(final String p_HostName) throws ApiException {
    LOG.info("Removing node config for hostname [" + p_HostName + "]");
    try {
      m_Datastore.removeNodeApiConfigByHostName(p_HostName);
    } catch (Exception ex) {
      final String msg = "Cannot remove node config for hostname [" + p_HostName + "]";
      LogHelper.warn(LOG, msg, ex);
      throw new ApiException(msg, ex);
    }
  }

  @Override
  public void removeNodeByRefUuid(final String p_RefUuid) throws ApiException {
    LOG.info("Removing node config for uuid [" + p_RefUuid + "]");
    try {
      m_Datastore.removeNodeApiConfigByRefUuid(p_RefUuid);
    } catch (Exception ex) {
      final String msg = "Cannot remove node config for uuid [" + p_RefUuid + "]";
      LogHelper.warn(LOG, msg, ex);
      throw new ApiException(msg, ex);
    }
  }
}
