package com.solrafen.statscollector.http;

import com.solrafen.statscollector.config.StatsCollectorConfig;
import com.google.inject.Inject;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Provides for the creation of {@link HttpClient HTTP clients} with the ability to connect to HTTPS endpoints which
 * may be using self-signed certificates.
 */
public class HttpClientProvider
{
    //--------------------------------------------------------------------------
    // Member Variables
    //

    private StatsCollectorConfig m_SCConfig;

    //--------------------------------------------------------------------------
    // Construction
    //

    @Inject
    public HttpClientProvider(StatsCollectorConfig p_SCConfig)
    {
        m_SCConfig = p_SCConfig;
        
        configureSSL();
    }

    /**
     * Register a Protocol object for SSL connections using the {@link CustomSecureProtocolFactory}. This allows
     * connections to SSL servers using self-signed certificates.
     */
    private void configureSSL()
    {
        Protocol easyhttps = new Protocol("https", new CustomSecureProtocolFactory(), 443);
        Protocol.registerProtocol("https", easyhttps);
    }

    /**
     * Creates a new HTTP client.
     */
    public HttpClient create()
    {
        MultiThreadedHttpConnectionManager conmgr = new MultiThreadedHttpConnectionManager();
        HttpClient httpClient = new HttpClient(conmgr);

        // Setup retry handling:
        httpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler(1, false));
        httpClient.getParams().setParameter("http.authentication.preemptive", true);

        // Setup connection timeout.
        httpClient.getParams().setParameter("http.connection.timeout", m_SCConfig.getHttpConnectTimeout().getMillisAsInt());

        return httpClient;
    }
    
    /**
     * Cleanly destroys the client
     */
    public void destroy(HttpClient p_HttpClient)
    {
        ((MultiThreadedHttpConnectionManager) p_HttpClient.getHttpConnectionManager()).shutdown();
    }
}
