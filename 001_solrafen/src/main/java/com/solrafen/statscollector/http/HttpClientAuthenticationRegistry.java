/*
 * Keeps one HTTP client per target IP address and user, with that user's credentials set on the
 * client, and hands it to each target node config registered for that pair. A call to register
 * either reuses the stored client when the credentials match, or destroys it and stores a new one
 * built by HttpClientProvider. All access to the map goes through the synchronized register
 * method.
 */
package com.solrafen.statscollector.http;

import com.solrafen.statscollector.config.TargetNodeConfig;
import com.google.inject.Inject;

import java.util.HashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Registry of HTTP clients and related authentication. 
 */
public class HttpClientAuthenticationRegistry 
{
    /**
     * Set on clients for targets with no configured user, so the client state always holds
     * credentials for the target's scope.
     */
    private static final UsernamePasswordCredentials DUMMY_CREDENTIALS = 
        new UsernamePasswordCredentials("dummy", "dummy");
    
    /**
     * Keyed by key(ip, user); each value holds the client most recently created for that key.
     */
    private final HashMap<String, TargetNodeConfig> m_Map = new HashMap<String, TargetNodeConfig>();
    
    @Inject private HttpClientProvider m_HttpClientProvider;
    
    /**
     * Register the option HTTP client and authentication, and assign it to the option target node config. 
     *
     */
    public synchronized void register(String p_IpAddress, TargetNodeConfig p_Config)
    {
        String key = key(p_IpAddress, p_Config.getUser());
        
        TargetNodeConfig old = m_Map.get(key);
        // Two null users count as a match whatever the passwords are; otherwise both user and
        // password must be non-null and equal, so a null password never matches and the client is
        // rebuilt.
        if (old != null)
        {
            // Nothing to do if configs are the same
            if ((old.getUser() == null && p_Config.getUser() == null) ||
                (eq(old.getUser(), p_Config.getUser()) && eq(old.getPassword(), p_Config.getPassword())))
            {
                p_Config.setHttpClient(old.getHttpClient());
                return;
            }
            else
            {
                // The old client's connection manager is shut down before its replacement is
                // created, so the old client must not be used after this.
                m_HttpClientProvider.destroy(old.getHttpClient());
            }
        }
        HttpClient httpClient = createHttpClient(p_IpAddress, p_Config);
        p_Config.setHttpClient(httpClient);
        // The registry stores the result of copy(), not the caller's object, after the new client
        // has been set on it.
        m_Map.put(key, p_Config.copy());
    }
    
    /**
     * Create a new HTTP client for the given IP address and target config.
     */
    private HttpClient createHttpClient(String p_IpAddress, TargetNodeConfig p_Config)
    {
        // The scope covers only this IP address and the config's port, for any realm.
        AuthScope authScope = new AuthScope(p_IpAddress, p_Config.getPort(), AuthScope.ANY_REALM);
        HttpClient httpClient = m_HttpClientProvider.create();
        
        if (p_Config.getUser() == null)
        {
            httpClient.getState().setCredentials(authScope, DUMMY_CREDENTIALS);
        }
        else 
        {
            httpClient.getState().setCredentials(authScope, new UsernamePasswordCredentials(p_Config.getUser(), p_Config.getPassword()));
        }
        return httpClient;
    }
    
    private static String key(String p_IpAddress, String p_User)
    {
        return p_IpAddress + ":" + (p_User == null ? "" : p_User);
    }
    
    /**
     * Unlike Objects.equals, two nulls are not equal here.
     */
    private static boolean eq(String p_S1, String p_S2) { return p_S1 != null && p_S2 != null && p_S1.equals(p_S2); }
}
