package com.solrafen.statscollector.http;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.HttpClientError;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Secure protocol socket factory that accepts all certificates and patches IPv4 host names.
 */
public class CustomSecureProtocolFactory implements SecureProtocolSocketFactory
{
    //--------------------------------------------------------------------------
    // Constants
    //

    private static final Logger LOG = LoggerFactory.getLogger(CustomSecureProtocolFactory.class);

    //--------------------------------------------------------------------------
    // Member Variables
    //

    private SSLContext m_SslContext = null;

    //--------------------------------------------------------------------------
    // Helper Methods
    //

    /**
     * Creates an SSL Context that does not do any certificate checking.
     */
    private static SSLContext createEasySSLContext()
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, null);
            return context;
        }
        catch (Exception e)
        {
            LOG.error(e.getMessage(), e);
            throw new HttpClientError(e.toString());
        }
    }

    /**
     * Returns the SSL Context (potentially creating a new one, if necessary).
     * The SSL Context disables all certificate checking.
     */
    private SSLContext getSSLContext()
    {
        if (m_SslContext == null)
        {
            m_SslContext = createEasySSLContext();
        }
        return m_SslContext;
    }

    //--------------------------------------------------------------------------
    // SecureProtocolSocketFactory Implementation
    //

    /**
     * This method is delegated directly to the JSEE SSLSocketFactory.
     */
    public Socket createSocket(String p_Host, int p_Port, InetAddress p_ClientHost, int p_ClientPort) throws IOException, UnknownHostException
    {
        return getSSLContext().getSocketFactory().createSocket(addr(p_Host), p_Port, patchHostname(p_ClientHost), p_ClientPort);
    }

    /**
     * Attempts to get a new socket connection to the given host within the given time limit.
     *
     * <p>
     * If the connection timeout is zero, the socket is created directly. Otherwise an unconnected socket is
     * bound to the local address and connected to the host using the timeout.
     * </p>
     *
     * @param host the host name/IP
     * @param port the port on the host
     * @param localAddress the local host name/IP to bind the socket to
     * @param localPort the port on the local machine
     * @param params {@link HttpConnectionParams Http connection parameters}
     *
     * @return Socket a new socket
     *
     * @throws IOException if an I/O error occurs while creating the socket
     * @throws UnknownHostException if the IP address of the host cannot be determined
     */
    public Socket createSocket(
            final String host,
            final int port,
            final InetAddress localAddress,
            final int localPort,
            final HttpConnectionParams params
            ) throws IOException, UnknownHostException, ConnectTimeoutException
    {
        if (params == null)
        {
            throw new IllegalArgumentException("Parameters may not be null");
        }

        int timeout = params.getConnectionTimeout();
        SocketFactory socketfactory = getSSLContext().getSocketFactory();
        if (timeout == 0)
        {
            return socketfactory.createSocket(addr(host), port, patchHostname(localAddress), localPort);
        }
        else
        {
            Socket socket = socketfactory.createSocket();
            SocketAddress localaddr = new InetSocketAddress(patchHostname(localAddress), localPort);
            SocketAddress remoteaddr = new InetSocketAddress(addr(host), port);
            socket.bind(localaddr);
            socket.connect(remoteaddr, timeout);
            return socket;
        }
    }

    /**
     * This method is delegated directly to the JSEE SSLSocketFactory.
     */
    public Socket createSocket(String p_Host, int p_Port) throws IOException, UnknownHostException
    {
        return getSSLContext().getSocketFactory().createSocket(addr(p_Host), p_Port);
    }

    /**
     * This method is delegated directly to the JSEE SSLSocketFactory.
     */
    public Socket createSocket(Socket p_Socket, String p_Host, int p_Port, boolean p_AutoClose) throws IOException, UnknownHostException
    {
        return getSSLContext().getSocketFactory().createSocket(p_Socket, p_Host, p_Port, p_AutoClose);
    }


    @Override
    public boolean equals(Object p_Obj)
    {
        return (p_Obj != null) && p_Obj.getClass().equals(CustomSecureProtocolFactory.class);
    }

    @Override
    public int hashCode()
    {
        return CustomSecureProtocolFactory.class.hashCode();
    }

    private static InetAddress addr(String p_Host) throws UnknownHostException
    {
        return patchHostname(InetAddress.getByName(p_Host));
    }

    /**
     * Replaces the host name of an IPv4 address with its textual IP representation.
     */
    private static InetAddress patchHostname(InetAddress p_Address) 
    {
        if (p_Address == null) return null;
        if (! (p_Address instanceof Inet4Address)) return p_Address;
        try {
            InetAddress patched = InetAddress.getByAddress(p_Address.getHostAddress(), p_Address.getAddress());
            if (LOG.isTraceEnabled()) LOG.trace("Patched address [" + p_Address + "] with [" + patched + "]");
            return patched;
        } catch (UnknownHostException ex) {
            LOG.warn("Cannot patch hostname: " + ex);
            return p_Address;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Inner Classes
    //

    /**
     * A {@link X509TrustManager trust manager} implementation that accepts all certificates.
     */
    private static class AcceptAllTrustManager implements X509TrustManager
    {

        public void checkClientTrusted(X509Certificate[] p_Chain, String p_AuthType) throws CertificateException
        {
        }

        public void checkServerTrusted(X509Certificate[] p_Chain, String p_AuthType) throws CertificateException
        {
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return null;
        }
    }
    
    public static void main(String[] p_Args) throws UnknownHostException 
    {
        test("10.0.0.18");
        test("192.168.1.10");
        test("127.0.0.1");
        test("localhost");
        test("cluster");
    }

    private static void test(String p_Hostname) throws UnknownHostException {
        InetAddress[] addrs = InetAddress.getAllByName(p_Hostname);
        for (InetAddress addr : addrs) {
            System.out.println(addr + " --> " + patchHostname(addr));
            System.out.println(addr.getHostName() + " " + addr);
        }
    }
}
