/*
 * STAND-IN for a file-transfer server node's REST API, for trying and testing the stats collector
 * here: no real node can be had. It answers discovery (GET /node, /services/node, /access_keys),
 * GEN3 polls (POST /services/rest/transfers/v1/info and /sessions) and GEN4 polls
 * (GET /ops/transfers) from a JSON data file that it reads again on every request, so the file can
 * be changed while it runs. Each session (GEN3, with its files) and each transfer (GEN4) gets a new
 * position whenever its data changes; a poll returns what changed after the position it gives, a
 * page at a time. Requests need preemptive HTTP Basic auth with the user and password it is given.
 *
 *   java -cp 'lib/*' stubs/java/com/solrafen/stubs/StandInNode.java <port> <user> <password> <data.json> [https port]
 *
 * Data file: {"node": {"uuid", "hostname", "cluster_id", "os": {"name", "version"}},
 *             "access_keys": [{"id"}], "page_size": 10, "error": {"code", "reason", "user_message"},
 *             "sessions": [{<session_info fields>, "files": [{<file_transfer_info fields>}]}],
 *             "transfers": [{"id", "start_spec", "sessions", "files"}]}
 * With "error" set every poll answers HTTP 500 with that error object, or with that text as an
 * HTML page when it is a string.
 */
package com.solrafen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class StandInNode
{
    private final String m_Authorization;
    private final File m_DataFile;
    private final List<HttpServer> m_Servers = new ArrayList<HttpServer>();
    /** Per record key: the data last seen and the position it was given then. */
    private final Map<String, String> m_Seen = new HashMap<String, String>();
    private final Map<String, Long> m_Position = new HashMap<String, Long>();
    private long m_LastPosition;

    public StandInNode(String p_User, String p_Password, File p_DataFile)
    {
        m_Authorization = "Basic " + Base64.getEncoder().encodeToString((p_User + ":" + p_Password).getBytes(StandardCharsets.UTF_8));
        m_DataFile = p_DataFile;
    }

    public static void main(String[] p_Args) throws Exception
    {
        if(p_Args.length < 4)
        {
            System.err.println("usage: StandInNode <port> <user> <password> <data.json> [https port]");
            System.exit(1);
        }
        StandInNode node = new StandInNode(p_Args[1], p_Args[2], new File(p_Args[3]));
        node.start(Integer.parseInt(p_Args[0]), p_Args.length > 4 ? Integer.parseInt(p_Args[4]) : -1);
        System.out.println("Stand-in node listening on port " + p_Args[0] + (p_Args.length > 4 ? " and https port " + p_Args[4] : ""));
    }

    /** Serves HTTP on the port and, when the second port is not negative, HTTPS on it. */
    public void start(int p_Port, int p_HttpsPort) throws Exception
    {
        m_Servers.add(HttpServer.create(new InetSocketAddress("127.0.0.1", p_Port), 0));
        if(p_HttpsPort >= 0)
        {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", p_HttpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext(null)));
            m_Servers.add(https);
        }
        for(HttpServer server : m_Servers)
        {
            server.createContext("/", this::handle);
            server.start();
        }
    }

    public void stop()
    {
        for(HttpServer server : m_Servers) server.stop(0);
    }

    /** The port the first server listens on (useful when started on port 0). */
    public int getPort(int p_Index)
    {
        return m_Servers.get(p_Index).getAddress().getPort();
    }

    /**
     * A TLS context with a new self-signed certificate for localhost and 127.0.0.1, made with the
     * JDK's keytool. With a file given, the key store is kept there (password "stand-in"), so that
     * clients can trust it.
     */
    static SSLContext selfSignedContext(File p_Store) throws Exception
    {
        File store = p_Store != null ? p_Store : File.createTempFile("stand-in", ".p12");
        store.delete();
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "stand-in", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in").inheritIO().start();
        if(p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(store))
        {
            ks.load(in, "stand-in".toCharArray());
        }
        if(p_Store == null) store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "stand-in".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange p_Exchange) throws IOException
    {
        try
        {
            if(!m_Authorization.equals(p_Exchange.getRequestHeaders().getFirst("Authorization")))
            {
                reply(p_Exchange, 401, "application/json", error(401, "Unauthorized", "Wrong or missing credentials").toString());
                return;
            }
            JSONObject data = new JSONObject(new String(Files.readAllBytes(m_DataFile.toPath()), StandardCharsets.UTF_8));
            String path = p_Exchange.getRequestURI().getPath();
            String method = p_Exchange.getRequestMethod();
            if(method.equals("GET") && (path.equals("/node") || path.equals("/services/node")))
            {
                reply(p_Exchange, 200, "application/xml", nodeXml(data.getJSONObject("node")));
            }
            else if(method.equals("GET") && path.equals("/access_keys"))
            {
                reply(p_Exchange, 200, "application/json", data.optJSONArray("access_keys", new JSONArray()).toString());
            }
            else if(data.has("error") && (path.startsWith("/services/rest/transfers/v1/") || path.equals("/ops/transfers")))
            {
                Object error = data.get("error");
                if(error instanceof JSONObject) reply(p_Exchange, 500, "application/json", new JSONObject().put("error", error).toString());
                else reply(p_Exchange, 500, "text/html", error.toString());
            }
            else if(method.equals("POST") && (path.equals("/services/rest/transfers/v1/info") || path.equals("/services/rest/transfers/v1/sessions")))
            {
                JSONObject request = new JSONObject(new JSONTokener(p_Exchange.getRequestBody()));
                reply(p_Exchange, 200, "application/json", gen3(data, path.endsWith("/info"), request).toString());
            }
            else if(method.equals("GET") && path.equals("/ops/transfers"))
            {
                gen4(p_Exchange, data);
            }
            else
            {
                reply(p_Exchange, 404, "application/json", error(404, "Not Found", "No such resource " + path).toString());
            }
        }
        catch(RuntimeException ex)
        {
            reply(p_Exchange, 500, "application/json", error(500, "Internal Server Error", ex.toString()).toString());
        }
    }

    private static JSONObject error(int p_Code, String p_Reason, String p_Message)
    {
        return new JSONObject().put("error", new JSONObject().put("code", p_Code).put("reason", p_Reason).put("user_message", p_Message));
    }

    static void reply(HttpExchange p_Exchange, int p_Status, String p_Type, String p_Body) throws IOException
    {
        byte[] bytes = p_Body.getBytes(StandardCharsets.UTF_8);
        p_Exchange.getResponseHeaders().set("Content-Type", p_Type + "; charset=UTF-8");
        p_Exchange.sendResponseHeaders(p_Status, bytes.length);
        try(OutputStream out = p_Exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private static String nodeXml(JSONObject p_Node)
    {
        JSONObject os = p_Node.optJSONObject("os", new JSONObject());
        return "<node><uuid>" + p_Node.getString("uuid") + "</uuid>"
               + (p_Node.has("cluster_id") ? "<cluster_id>" + p_Node.getString("cluster_id") + "</cluster_id>" : "")
               + "<hostname>" + p_Node.optString("hostname") + "</hostname>"
               + "<os><name>" + os.optString("name") + "</name><version>" + os.optString("version") + "</version></os></node>";
    }

    /**
     * Gives each record a new position when its data differs from what was seen before, and
     * returns the records after the position, in position order.
     */
    private synchronized List<JSONObject> changedAfter(String p_Kind, JSONArray p_Records, String p_IdKey, long p_After)
    {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for(int i = 0; i < p_Records.length(); i++)
        {
            JSONObject record = p_Records.getJSONObject(i);
            String key = p_Kind + ":" + record.getString(p_IdKey);
            String previous = m_Seen.get(key);
            if(previous == null || !record.similar(new JSONObject(previous)))
            {
                m_Seen.put(key, record.toString());
                m_Position.put(key, ++m_LastPosition);
            }
            if(m_Position.get(key) > p_After) result.add(record);
        }
        result.sort((a, b) -> Long.compare(position(p_Kind, a, p_IdKey), position(p_Kind, b, p_IdKey)));
        return result;
    }

    private synchronized long position(String p_Kind, JSONObject p_Record, String p_IdKey)
    {
        return m_Position.get(p_Kind + ":" + p_Record.getString(p_IdKey));
    }

    /** GEN3: the sessions (and with /info their files) changed after iteration_token, one page. */
    private JSONObject gen3(JSONObject p_Data, boolean p_WithFiles, JSONObject p_Request)
    {
        JSONObject filter = p_Request.getJSONObject(p_WithFiles ? "file_transfer_filter" : "session_filter");
        String token = filter.optString("iteration_token", "CURRENT_POSITION");
        long after = token.equals("CURRENT_POSITION") ? 0 : Long.parseLong(token, 16);
        Pattern cookieFilter = filter.has("cookie_filter") ? Pattern.compile(filter.getString("cookie_filter")) : null;
        List<JSONObject> matching = new ArrayList<JSONObject>();
        long end = after;
        for(JSONObject session : changedAfter("session", p_Data.optJSONArray("sessions", new JSONArray()), "session_uuid", after))
        {
            end = position("session", session, "session_uuid");
            String cookie = session.optString("cookie", null);
            if(cookieFilter == null || (cookie != null && cookieFilter.matcher(cookie).matches())) matching.add(session);
        }
        int pageSize = p_Data.optInt("page_size", 10);
        List<JSONObject> page = matching.subList(0, Math.min(pageSize, matching.size()));
        if(page.size() < matching.size()) end = position("session", page.get(page.size() - 1), "session_uuid");
        JSONArray sessions = new JSONArray();
        JSONArray files = new JSONArray();
        for(JSONObject session : page)
        {
            JSONObject copy = new JSONObject(session.toString());
            JSONArray sessionFiles = (JSONArray)copy.remove("files");
            for(int i = 0; sessionFiles != null && i < sessionFiles.length(); i++)
            {
                files.put(sessionFiles.getJSONObject(i).put("session_uuid", copy.getString("session_uuid")));
            }
            sessions.put(copy);
        }
        JSONObject result = new JSONObject().put("iteration_token", String.format("%016x", end))
                .put("remaining_result_count", matching.size() - page.size()).put("result_count", page.size()).put("session_info", sessions);
        if(p_WithFiles) result.put("file_transfer_info", files);
        return new JSONObject().put(p_WithFiles ? "info_result" : "session_info_result", result);
    }

    /** GEN4: the transfers changed after iteration_token, one page; the next position in Link. */
    private void gen4(HttpExchange p_Exchange, JSONObject p_Data) throws IOException
    {
        Matcher m = Pattern.compile("iteration_token=(\\d+)").matcher(String.valueOf(p_Exchange.getRequestURI().getQuery()));
        long after = m.find() ? Long.parseLong(m.group(1)) : 0;
        List<JSONObject> changed = changedAfter("transfer", p_Data.optJSONArray("transfers", new JSONArray()), "id", after);
        List<JSONObject> page = changed.subList(0, Math.min(p_Data.optInt("page_size", 10), changed.size()));
        long next = page.isEmpty() ? after : position("transfer", page.get(page.size() - 1), "id");
        p_Exchange.getResponseHeaders().set("Link", "</ops/transfers?iteration_token=" + next + ">; rel=\"next\"");
        reply(p_Exchange, 200, "application/json", new JSONArray(page).toString());
    }
}
