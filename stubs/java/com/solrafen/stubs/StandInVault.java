/*
 * STAND-IN for a Vault server, which cannot be had here: answers the KV version 2 read that the
 * secrets library sends (GET /v1/<mount>/data/<path>, token in X-Vault-Token) from a JSON file of
 * secrets, read again on every request: {"<mount>/<path>": {"<field>": "<value>", ...}, ...}.
 *
 *   java -cp 'lib/*:target/test-classes' com.solrafen.stubs.StandInVault <port> <token> <secrets.json>
 */
package com.solrafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInVault
{
    private final String m_Token;
    private final File m_Secrets;
    private HttpServer m_Server;

    public StandInVault(String p_Token, File p_Secrets)
    {
        m_Token = p_Token;
        m_Secrets = p_Secrets;
    }

    public static void main(String[] p_Args) throws Exception
    {
        if(p_Args.length < 3)
        {
            System.err.println("usage: StandInVault <port> <token> <secrets.json>");
            System.exit(1);
        }
        new StandInVault(p_Args[1], new File(p_Args[2])).start(Integer.parseInt(p_Args[0]));
        System.out.println("Stand-in Vault listening on port " + p_Args[0]);
    }

    public int start(int p_Port) throws IOException
    {
        m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", p_Port), 0);
        m_Server.createContext("/v1/", this::handle);
        m_Server.start();
        return m_Server.getAddress().getPort();
    }

    public void stop()
    {
        m_Server.stop(0);
    }

    private void handle(HttpExchange p_Exchange) throws IOException
    {
        if(!m_Token.equals(p_Exchange.getRequestHeaders().getFirst("X-Vault-Token")))
        {
            StandInNode.reply(p_Exchange, 403, "application/json", errors("permission denied"));
            return;
        }
        // /v1/<mount>/data/<path>
        String[] parts = p_Exchange.getRequestURI().getPath().substring("/v1/".length()).split("/data/", 2);
        JSONObject secrets = new JSONObject(new String(Files.readAllBytes(m_Secrets.toPath()), StandardCharsets.UTF_8));
        JSONObject secret = parts.length == 2 ? secrets.optJSONObject(parts[0] + "/" + parts[1]) : null;
        // Any method but GET gives 404 in this stub, whereas Vault's KV version 2 accepts POST and
        // PUT on the data path to write a new version.
        if(!p_Exchange.getRequestMethod().equals("GET") || secret == null)
        {
            StandInNode.reply(p_Exchange, 404, "application/json", errors());
            return;
        }
        // The metadata is fixed at version 1, not destroyed, with no times, while Vault reports
        // the secret's actual version and its created and deletion times.
        JSONObject metadata = new JSONObject().put("version", 1).put("destroyed", false);
        StandInNode.reply(p_Exchange, 200, "application/json",
                          new JSONObject().put("data", new JSONObject().put("data", secret).put("metadata", metadata)).toString());
    }

    private static String errors(String... p_Errors)
    {
        return new JSONObject().put("errors", new JSONArray(p_Errors)).toString();
    }
}
