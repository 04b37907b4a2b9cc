/*
 * Node API settings extended with a numeric id and an HTTP client, so that a target node carries
 * its own client alongside its connection details; copies share that client.
 */
package com.solrafen.statscollector.config;

import com.solrafen.statscollector.api.model.NodeApiConfig;
import com.solrafen.statscollector.data.SolrafenNode;

import org.apache.commons.httpclient.HttpClient;

public class TargetNodeConfig extends NodeApiConfig {
    private long m_Id;

    private HttpClient m_HttpClient;


    public TargetNodeConfig() {
    }

    public TargetNodeConfig(String p_Host, int p_Port) {
        // Short form for a node with no user, passwords, user type or node type, and with HTTPS
        // off.
        this(p_Host, p_Port, null, null, false, null, null);
    }

    public TargetNodeConfig(String p_Host, int p_Port, String p_User, String p_DecryptedPassword, boolean p_HttpsEnabled, SolrafenNode.UserType p_UserType, SolrafenNode.NodeType p_NodeType) {
        // With no encrypted password given, the placeholder "n/a" is stored in its place.
        this(p_Host, p_Port, p_User, "n/a", p_DecryptedPassword, p_HttpsEnabled, p_UserType, p_NodeType);
    }


    public TargetNodeConfig(String p_Host, int p_Port, String p_User, String p_EncryptedPassword, String p_DecryptedPassword, boolean p_HttpsEnabled, SolrafenNode.UserType p_UserType, SolrafenNode.NodeType p_NodeType) {
        super(p_Host, p_Port, p_User, p_EncryptedPassword, p_DecryptedPassword, p_HttpsEnabled, p_UserType, p_NodeType);
        m_HttpClient = null;
    }

    public TargetNodeConfig copy() {
        // Copies every connection field plus the reference UUID and id; the HttpClient reference
        // is shared, not duplicated, so both objects use the same client.
        TargetNodeConfig result = new TargetNodeConfig(getHostName(), getPort(), getUser(), getEncryptedPassword(), getPassword(), isHttpsEnabled(), getUserType(), getNodeType());
        result.setRefUuid(getRefUuid());
        result.m_Id = m_Id;
        result.m_HttpClient = m_HttpClient;

        return result;
    }


    public long getId() { return m_Id; }

    public void setId(long p_Id) { m_Id = p_Id; }


    public void setHttpClient(HttpClient p_HttpClient) { m_HttpClient = p_HttpClient; }

    public HttpClient getHttpClient() { return m_HttpClient; }

}
