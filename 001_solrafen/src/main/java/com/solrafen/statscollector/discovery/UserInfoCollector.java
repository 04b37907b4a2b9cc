/*
 * Works out how a target's configured user authenticates. Without a user the answer is NODED and
 * no request is made. Otherwise it GETs the access_keys JSON from the node at the given address
 * and compares the first key's id with the user. A null result signals a failed request or parse,
 * which makes the resolver skip storing the node.
 */
package com.solrafen.statscollector.discovery;

import com.solrafen.statscollector.config.TargetNodeConfig;
import com.solrafen.statscollector.data.SolrafenNode;
import com.castify.common.slf4j.LogHelper;

import java.net.InetAddress;

import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.PropertyNamingStrategy;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfoCollector
{
  private final static Logger LOG =
      LoggerFactory.getLogger(
          UserInfoCollector.class);
  private ObjectMapper m_Mapper = createMapper();

  public static ObjectMapper createMapper()
  {
    ObjectMapper mapper =
        new ObjectMapper();
    // With the underscore naming strategy, multi-word JSON keys map to camel-case setters; Key
    // only has id, which maps unchanged.
    mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    mapper.setPropertyNamingStrategy(
        PropertyNamingStrategy.CAMEL_CASE_TO_LOWER_CASE_WITH_UNDERSCORES);

    // Ignoring unknown properties lets Key read just the id out of richer key objects.
    mapper.configure(
        DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
        false);
    return mapper;
  }

  protected SolrafenNode.UserType queryUserInfo(
      TargetNodeConfig p_TargetNode, InetAddress p_Addr)
  {
    // Both null and empty users count as having no user.
    if (p_TargetNode.getUser() == null ||
        p_TargetNode.getUser().isEmpty()) {
      return SolrafenNode.UserType.NODED;
    }
    String uri =
        p_TargetNode.getBaseUri(p_Addr)
        + "/access_keys";
    LOG.info("Querying access_keys API for " + uri);
    GetMethod get =
        new GetMethod(uri);
    get.addRequestHeader("Accept", "application/json");
    String response;
    try {
      p_TargetNode.getHttpClient().executeMethod(get);
      if (get.getStatusCode() != HttpStatus.SC_OK) {
        LOG.warn("Invalid status getting [" + uri + "]: " + get.getStatusLine());
        return null;
      }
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
      get.releaseConnection();
    }
    return parseResponse(p_TargetNode.getUser(), response);
  }

  protected SolrafenNode.UserType parseResponse(String p_User,
                                              String p_Response)
  {
    try {
      Key[] keys =
          m_Mapper.readValue(
              p_Response,
              Key[].class);
      // Only the first key is compared. An empty array gives NODED, and so does
      // [{"id":"a"},{"id":"u"}] for user u.
      if (keys.length > 0) {
        // A first key without an id makes getId() null, so this call throws; the catch below then
        // returns null.
        if (keys[0].getId().equals(p_User)) {
          return SolrafenNode.UserType.ACCESS_KEY;
        }
      }
      return
          SolrafenNode.UserType.NODED;
    }
    catch (Exception ex) {
      LogHelper.error(LOG,
                      "Exception while parsing access_key response",
                      ex);
      return null;
    }
  }

  public static class Key
  {
    /**
     * Package-private field; Jackson fills it through the public getter and setter pair.
     */
    String m_Id;

    public String getId()
    {
      return m_Id;
    }

    public void setId(String p_Id)
    {
      m_Id = p_Id;
    }
  }
}
