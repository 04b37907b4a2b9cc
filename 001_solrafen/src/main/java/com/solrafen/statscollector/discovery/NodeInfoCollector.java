/*
 * Builds a node record for one resolved address. queryNodeInfo registers the target's credentials
 * for the address, picks the endpoint path and sends an XML GET with the configured read timeout.
 * It then fills in the fields known from the target config and lets parseResponse add the fields
 * read from the document. parseResponse reads each value through getString, which turns empty or
 * failed XPath lookups into null.
 */
package com.solrafen.statscollector.discovery;

import com.solrafen.statscollector.Version;
import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.SolrafenNode;
import com.solrafen.statscollector.http.HttpClientAuthenticationRegistry;
import com.castify.common.slf4j.LogHelper;
import com.castify.common.xml.DOMHelper;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Fetches a node's info document over HTTP and maps it to an SolrafenNode. Every request or parse
 * failure is logged and gives null rather than an exception.
 */
public class NodeInfoCollector
{
  private final static Logger LOG =
      LoggerFactory.getLogger(
          NodeInfoCollector.class);

  private final HttpClientAuthenticationRegistry
      m_HttpClientAuthenticationRegistry;
  /**
   * One factory per collector; getString makes a fresh XPath object from it on each lookup.
   */
  private final XPathFactory m_Factory = XPathFactory.newInstance();
  private StatsCollectorConfig m_Config;

  @Inject
  public NodeInfoCollector(
      HttpClientAuthenticationRegistry p_HttpClientAuthenticationRegistry,
      StatsCollectorConfig p_Config)
  {
    m_HttpClientAuthenticationRegistry = p_HttpClientAuthenticationRegistry;
    m_Config = p_Config;
  }

  protected SolrafenNode queryNodeInfo(
      TargetNodeConfig p_TargetNode, InetAddress p_Addr)
  {
    String baseUri =
        p_TargetNode.getBaseUri(p_Addr);
    // Registered before the request is sent, keyed by the address's textual form.
    m_HttpClientAuthenticationRegistry.register(
        p_Addr.getHostAddress(), p_TargetNode);
    String uri;
    // Targets with a configured user are queried under /services/node, others at /node.
    if (p_TargetNode.getUser() != null) {
      uri =
          baseUri + "/services/node";
    }
    else {
      uri =
          baseUri + "/node";
    }
    LOG.info("Querying node info for " + uri);
    GetMethod get =
        new GetMethod(uri);
    get.addRequestHeader("Accept", "application/xml");
    // The read timeout comes from config as milliseconds, so a stalled node cannot hold the
    // discovery thread indefinitely.
    get.getParams().setSoTimeout(
        m_Config.getNodeInfoReadTimeout().getMillisAsInt());
    String response;
    try {
      p_TargetNode.getHttpClient().executeMethod(get);
      if (get.getStatusCode() != HttpStatus.SC_OK) {
        LOG.warn("Invalid status getting [" + uri + "]: " + get.getStatusLine());
        return null;
      }
      // The body is always decoded as UTF-8, whatever charset the response declares.
      response = new String(get.getResponseBody(), "UTF-8");
      if (LOG.isDebugEnabled()) {
        LOG.debug("result:\n" + response);
      }
    }
    catch (Exception ex) {
      LOG.warn("Error getting [" + uri + "]: " + ex);
      return null;
    }
    finally {
      // Runs on every exit, including the early return on a non-200 status, so the connection is
      // always released.
      get.releaseConnection();
    }
    try {
      // Address, base URI, host name and user come from the target config; the fields parsed from
      // the document are added afterwards.
      SolrafenNode node =
          new SolrafenNode();
      node.setHostAddress(p_Addr.getHostAddress());
      node.setReportedCentralUri(baseUri);
      node.setReportedLoggerVersion(Version.VERSION);
      node.setHostName(p_TargetNode.getHostName());
      node.setUser(p_TargetNode.getUser());
      parseResponse(response, node);
      return node;
    }
    catch (Exception ex) {
      LogHelper.info(
          LOG,
          "Unable to parse response [" + response + "]",
          ex);
      return null;
    }
  }

  protected void parseResponse(String p_Response, SolrafenNode p_Node)
      throws IOException, SAXException, ParserConfigurationException,
             XPathExpressionException
  {
    Document dom =
        DOMHelper.getDocument(new StringReader(p_Response));
    String uuid =
        getString(dom, "/node/uuid");
    // The uuid is the only required field; every other value may be null.
    if (uuid == null) {
      throw new IOException("Node uuid is not available!");
    }
    p_Node.setUUID(uuid);
    p_Node.setClusterId(getString(dom, "/node/cluster_id"));
    p_Node.setReportedOs(getString(dom, "/node/os/name"));
    p_Node.setReportedOsVersion(getString(dom, "/node/os/version"));
    p_Node.setReportedHostname(getString(dom, "/node/hostname"));
    String version =
        getString(dom, "/node/product/version");
    // If the product version is missing or empty, the version is taken from the component entry
    // whose id matches the given URI.
    if (version != null && version.length() > 0) {
      p_Node.setReportedLoggerVersion(version);
    }
    else {
      p_Node.setReportedLoggerVersion(
          getString(dom,
                    "/node/components/component[id='" +
                    "http://www.valrinex.com/component/asperacentral']/" +
                    "version"));

    }
  }


  private String getString(Document p_Document, String p_Xpath)
      throws XPathExpressionException
  {
    XPathExpression expression =
        m_Factory.newXPath().compile(p_Xpath);
    try {
      String res =
          expression.evaluate(p_Document);
      // XPath string evaluation yields "" when nothing matches, so empty and missing both become
      // null; evaluation errors also give null.
      return res == null ? null : res.length() == 0 ? null : res;
    }
    catch (Exception ex) {
      return null;
    }
  }

}
