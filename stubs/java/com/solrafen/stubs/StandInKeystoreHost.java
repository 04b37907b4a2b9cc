/*
 * STAND-IN for the keystore host of "ks://host/..." secret references, which cannot be had here:
 * serves the files of a folder over HTTPS GET when the request carries "Authorization: Basic
 * <token>". Its self-signed certificate is made at start; the key store holding it is written to
 * <trust store> (password "stand-in") for clients to trust (-Djavax.net.ssl.trustStore=...).
 *
 *   java -cp 'lib/*:target/test-classes' com.solrafen.stubs.StandInKeystoreHost <port> <token> <folder> <trust store>
 */
package com.solrafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StandInKeystoreHost
{
    private final String m_Authorization;
    private final File m_Folder;
    private HttpsServer m_Server;

    public StandInKeystoreHost(String p_Token, File p_Folder)
    {
        m_Authorization = "Basic " + p_Token;
        m_Folder = p_Folder;
    }

    public static void main(String[] p_Args) throws Exception
    {
        if(p_Args.length < 4)
        {
            System.err.println("usage: StandInKeystoreHost <port> <token> <folder> <trust store>");
            System.exit(1);
        }
        new StandInKeystoreHost(p_Args[1], new File(p_Args[2])).start(Integer.parseInt(p_Args[0]), new File(p_Args[3]));
        System.out.println("Stand-in keystore host listening on port " + p_Args[0]);
    }

    public int start(int p_Port, File p_TrustStore) throws Exception
    {
        m_Server = HttpsServer.create(new InetSocketAddress("127.0.0.1", p_Port), 0);
        m_Server.setHttpsConfigurator(new HttpsConfigurator(StandInNode.selfSignedContext(p_TrustStore)));
        m_Server.createContext("/", this::handle);
        m_Server.start();
        return m_Server.getAddress().getPort();
    }

    public void stop()
    {
        m_Server.stop(0);
    }

    private void handle(HttpExchange p_Exchange) throws IOException
    {
        File file = new File(m_Folder, p_Exchange.getRequestURI().getPath());
        int status = !m_Authorization.equals(p_Exchange.getRequestHeaders().getFirst("Authorization")) ? 401
                     : !p_Exchange.getRequestMethod().equals("GET") || !file.isFile() || p_Exchange.getRequestURI().getPath().contains("..") ? 404
                     : 200;
        byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
        p_Exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try(OutputStream out = p_Exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
