/*
 * Runs a whole collector against a StandInNode serving a JSON file and checks GEN3 node handling
 * through rows in the test database. setUp creates the database, writes node.json with three
 * sessions and a page size of 2, and starts the node on a free port. Each test starts the
 * collector and queues add_node or remove_node by inserting into api_commands, then waits for
 * result rows with await. Rewriting node.json while the collector runs changes what later polls
 * return. Gen4PollingTest reuses the fields and helpers through package visibility.
 */
package com.solrafen.statscollector;

import static com.solrafen.statscollector.TestInstallation.await;
import static com.solrafen.statscollector.TestInstallation.query;
import static com.solrafen.statscollector.TestInstallation.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solrafen.statscollector.data.SolrafenNode;
import com.solrafen.statscollector.tools.AdminApp;
import com.solrafen.stubs.StandInNode;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Nodes added by API command, discovered and polled through the GEN3 API of the stand-in node.
 */
public class Gen3PollingTest
{
    static final String DB = "sc_test_polling";
    /**
     * Nodes are added under this ref_uuid, and remove_node can find them by it.
     */
    static final String REF = "11111111-2222-3333-4444-555555555555";
    File m_Dir;
    File m_Data;
    StandInNode m_Node;
    int m_Port;
    ApplicationFactory m_Factory;
    StatsCollector m_Collector;

    @Before
    public void setUp() throws Exception
    {
        m_Dir = TestInstallation.create(DB);
        assertEquals(0, AdminApp.run("db-create", "--quiet"));
        m_Data = new File(m_Dir, "node.json");
        // Three sessions with a page size of 2 make the collector fetch a second page. Session 2
        // is RUNNING so that a later rewrite can complete it.
        writeData(sessions(session(1, "COMPLETED", "plain"), session(2, "RUNNING", "plain"), session(3, "COMPLETED", "plain")), "[]");
        m_Node = new StandInNode("xfer", "secret", m_Data);
        m_Node.start(0, -1);
        // Reads the port actually bound after start(0, ...). addNode sends it as the node's port,
        // and a restarted node must use it again.
        m_Port = m_Node.getPort(0);
    }

    @After
    public void tearDown()
    {
        // m_Collector is still null when a test fails before startCollector, so only a collector
        // that was started gets destroyed.
        if(m_Collector != null) m_Collector.destroy();
        m_Node.stop();
    }

    void writeData(JSONArray p_Sessions, String p_AccessKeys) throws Exception
    {
        // Fields read by the node on every request: page size, sessions, access keys and the node
        // identity. An empty access_keys list gives the NODED user type asserted later.
        JSONObject data = new JSONObject().put("page_size", 2).put("sessions", p_Sessions).put("access_keys", new JSONArray(p_AccessKeys))
                .put("node", new JSONObject().put("uuid", "node-uuid-1").put("hostname", "stand-in").put("os", new JSONObject().put("name", "Linux")));
        Files.write(m_Data.toPath(), data.toString().getBytes("UTF-8"));
    }

    static JSONArray sessions(JSONObject... p_Sessions)
    {
        return new JSONArray(p_Sessions);
    }

    static JSONObject session(int p_Id, String p_Status, String p_Cookie)
    {
        // Ids become session-N, transfer-N and file-N, and bytes_written is N * 1000, so session 2
        // has 2000. The single file keeps RUNNING but turns any other status into COMPLETED.
        return new JSONObject().put("session_uuid", "session-" + p_Id).put("transfer_id", "transfer-" + p_Id).put("status", p_Status)
                .put("start_date", "2026-12-17T10:00:00Z").put("client_endpoint", "Remote").put("direction", "outgoing").put("user", "xfer")
                .put("cookie", p_Cookie).put("bytes_written", p_Id * 1000)
                .put("files", new JSONArray().put(new JSONObject().put("file_id", "file-" + p_Id).put("path", "/data/" + p_Id)
                        .put("status", p_Status.equals("RUNNING") ? "RUNNING" : "COMPLETED").put("size", 5000).put("bytes_written", p_Id * 1000)));
    }

    void startCollector(String... p_Args) throws Exception
    {
        String[] args = new String[p_Args.length + 2];
        // Short periods so queued commands and polls are handled within a second. The test's own
        // arguments are appended after these two.
        args[0] = "-Dapiqueue.polling.period=200ms";
        args[1] = "-Dnode.resolution.period=1s";
        System.arraycopy(p_Args, 0, args, 2, p_Args.length);
        // The factory is kept so tests can reach injected instances such as the Datastore.
        m_Factory = new ApplicationFactory(args);
        m_Collector = m_Factory.getStatsCollector();
        m_Collector.init();
        m_Collector.start();
    }

    /** The password encrypted with the public key the collector publishes, as an API client does. */
    static String encryptWithPublishedKey(String p_Password) throws Exception
    {
        String pem = query(DB, "select value from configuration where name='public.key'");
        // Strips the PEM header and footer and all whitespace. What is left is the Base64 body
        // that X509EncodedKeySpec expects.
        String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        // Base64 turns the RSA block into text that fits the JSON string field.
        return Base64.getEncoder().encodeToString(rsa.doFinal(p_Password.getBytes("UTF-8")));
    }

    void addNode(String p_Host, String p_PasswordField, String p_Password, String p_Type) throws Exception
    {
        // p_PasswordField picks between encrypted_password and password, so one helper covers both
        // forms.
        JSONObject config = new JSONObject().put("ref_uuid", REF).put("host_name", p_Host).put("port", m_Port).put("https_enabled", false)
                .put("user", "xfer").put(p_PasswordField, p_Password).put("node_type", p_Type);
        command(new JSONObject().put("add_node", new JSONObject().put("node_api_config", config)));
    }

    static void command(JSONObject p_Command) throws Exception
    {
        // removal NEVER keeps the row after the command finishes; the status queries below rely on
        // this. StatsCollectorTest shows an ON_COMPLETION row being deleted.
        sql(DB, "insert into api_commands (created_at, updated_at, command, removal) values (now(), now(), '" + p_Command + "', 'NEVER')");
    }

    @Test
    public void nodeAddedWithAnEncryptedPasswordIsDiscoveredAndPolledOverPages() throws Exception
    {
        startCollector();
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        // Three file rows mean both pages were read, since a page holds two sessions.
        await(DB, "select count(*) from fasp_files", "3");
        assertEquals("COMPLETED", query(DB, "select status from api_commands"));
        // NODED follows from the empty access_keys list. clearPasswordIsTakenOnlyWhenAllowed shows
        // an access key with id xfer giving ACCESS_KEY instead.
        assertEquals("node-uuid-1|stand-in|Linux|NODED|ACTIVE",
                     query(DB, "select concat_ws('|', node_id, reported_host_name, reported_os, user_type, node_status) from fasp_nodes"));
        assertEquals("3", query(DB, "select count(*) from fasp_sessions"));
        assertEquals("3", query(DB, "select count(*) from fasp_transfers"));
        assertEquals("RUNNING", query(DB, "select status from fasp_stats s, fasp_sessions f where f.stats_id=s.id and f.session_id='session-2'"));
        await(DB, "select last_successful_poll is not null from fasp_nodes", "1");
        SolrafenNode node = m_Factory.getInstance(Datastore.class).getTestExtensions().getNodes().get(0);
        // 86400000 ms is one day, so a remainder of 0 would mean the stored time had lost its time
        // of day.
        assertNotEquals("time of day kept", 0, node.getLastSuccessfulPollTs() % 86400000L);

        // Only session 2 changes. The wait sees its stats row updated, and 3 stats rows afterwards
        // show no new row was added.
        writeData(sessions(session(1, "COMPLETED", "plain"), session(2, "COMPLETED", "plain"), session(3, "COMPLETED", "plain")), "[]");
        await(DB, "select status from fasp_stats s, fasp_sessions f where f.stats_id=s.id and f.session_id='session-2'", "COMPLETED");
        assertEquals("3", query(DB, "select count(*) from fasp_stats"));
        assertEquals("COMPLETED", query(DB, "select status from fasp_files where file_id='file-2'"));
    }

    @Test
    public void clearPasswordIsTakenOnlyWhenAllowed() throws Exception
    {
        // A one-entry access_keys list makes the node report user xfer as an access key.
        writeData(sessions(session(1, "COMPLETED", "plain")), "[{\"id\": \"xfer\"}]");
        startCollector();
        addNode("127.0.0.1", "password", "secret", "GEN3");
        // Without configapi.allowclearpasswords, a clear password makes the command FAILED and no
        // poll config row is written.
        await(DB, "select status from api_commands", "FAILED");
        assertEquals("0", query(DB, "select count(*) from sc_nodes_poll_config"));
        // Destroyed here so a second collector can start with the flag; tearDown then destroys
        // that second one.
        m_Collector.destroy();

        // The failed command is deleted so that the one-row status queries see only the new
        // command.
        sql(DB, "delete from api_commands");
        startCollector("-Dconfigapi.allowclearpasswords=true");
        addNode("127.0.0.1", "password", "secret", "GEN3");
        await(DB, "select count(*) from fasp_files", "1");
        assertEquals("ACCESS_KEY", query(DB, "select user_type from fasp_nodes"));
    }

    @Test
    public void stoppedNodeIsInErrorUntilItAnswersAgain() throws Exception
    {
        startCollector();
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select count(*) from fasp_files", "3");
        // Once the node stops, polls fail with a connection error; its replacement must listen on
        // m_Port, the port stored for the node.
        m_Node.stop();
        await(DB, "select node_status from fasp_nodes", "ERROR");
        assertTrue(query(DB, "select err_desc from fasp_nodes").startsWith("CONNECT_ERROR"));
        m_Node = new StandInNode("xfer", "secret", m_Data);
        m_Node.start(m_Port, -1);
        await(DB, "select node_status from fasp_nodes", "ACTIVE");
    }

    @Test
    public void removedNodesAreDisabledAndNoLongerPolled() throws Exception
    {
        startCollector();
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select count(*) from fasp_files", "3");
        // remove_node by ref_uuid here and by host_name below both disable the node and delete its
        // poll config.
        command(new JSONObject().put("remove_node", new JSONObject().put("ref_uuid", REF)));
        await(DB, "select node_status from fasp_nodes", "DISABLED");
        assertEquals("0", query(DB, "select count(*) from sc_nodes_poll_config"));
        writeData(sessions(session(4, "COMPLETED", "plain")), "[]");
        // Session 4 was written after the removal. Two seconds span several 200 ms polling
        // periods, and fasp_stats still at 3 shows the removed node was not polled.
        Thread.sleep(2000);
        assertEquals("3", query(DB, "select count(*) from fasp_stats"));

        // Adding the same host again turns the existing single node row back to ACTIVE.
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select node_status from fasp_nodes", "ACTIVE");
        command(new JSONObject().put("remove_node", new JSONObject().put("host_name", "127.0.0.1")));
        await(DB, "select node_status from fasp_nodes", "DISABLED");
        assertEquals("0", query(DB, "select count(*) from sc_nodes_poll_config"));
    }

    @Test
    public void filtersKeepOnlyFaspexAndSharesSessionsAndConvertSharesUsers() throws Exception
    {
        // This cookie carries the user name in Base64 after its prefix. User conversion stores
        // that name as the transfer's user.
        String shares = "solrafen.shares:" + Base64.getEncoder().encodeToString("alice".getBytes("UTF-8"));
        // Session 3 has neither prefix, so with both filters on it is the only session dropped.
        writeData(sessions(session(1, "COMPLETED", "solrafen.faspex20:c1"), session(2, "COMPLETED", shares), session(3, "COMPLETED", "plain"),
                           session(4, "COMPLETED", "solrafen.faspex20:u1")), "[]");
        startCollector("-Dfaspex.session.filtering=true", "-Dshares.session.filtering=true", "-Dshares.userconversion.enabled=true");
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select group_concat(session_id order by session_id) from fasp_sessions", "session-1,session-2,session-4");
        assertEquals("alice", query(DB, "select user from fasp_transfers where transfer_id='transfer-2'"));
    }

    @Test
    public void idsLongerThanTheirColumnsAreUpdatedAsStored() throws Exception
    {
        // An id of 9 + 70 = 79 characters. Only its first 64 are stored, and the later COMPLETED
        // update must still find that row.
        String id = "transfer-" + "0123456789".repeat(7);
        writeData(sessions(session(1, "RUNNING", "plain").put("transfer_id", id)), "[]");
        startCollector();
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select count(*) from fasp_files", "1");
        writeData(sessions(session(1, "COMPLETED", "plain").put("transfer_id", id)), "[]");
        await(DB, "select status from fasp_files", "COMPLETED");
        assertEquals(id.substring(0, 64), query(DB, "select transfer_id from fasp_transfers"));
    }

    @Test
    public void sessionsOnlyPollAndPollLogFiles() throws Exception
    {
        // File stats are turned off so only sessions are polled, and every poll result is logged
        // to files under the installation's logs directory.
        startCollector("-Dretrieve.filetransferstats=false", "-Dpolling.result.log=ALL", "-Dstatscollector.log.dir=" + new File(m_Dir, "logs"));
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select count(*) from fasp_sessions", "3");
        assertEquals("0", query(DB, "select count(*) from fasp_files"));
        // Poll logs are recognised by the .bin suffix and _poll_ in the name.
        File[] polls = new File(m_Dir, "logs").listFiles((d, n) -> n.endsWith(".bin") && n.contains("_poll_"));
        assertTrue(polls != null && polls.length > 0);
        assertTrue(new String(Files.readAllBytes(polls[0].toPath()), "UTF-8").contains("session_filter"));
    }

    @Test
    public void nodeNeverPolledAndLongUnreportedIsDisabledWhilePollingGoesOn() throws Exception
    {
        // A node with a poll status row that was never polled and last reported an hour ago. It
        // must be disabled while the node added next is still polled.
        sql(DB, "insert into fasp_nodes (id, host_ip, host_name, node_type, reported_at) values (99, '127.0.0.9', 'gone', 'GEN3', now() - interval 1 hour)",
            "insert into sc_nodes_poll_status (id) values (99)");
        startCollector();
        await(DB, "select node_status from fasp_nodes where id=99", "DISABLED");
        addNode("127.0.0.1", "encrypted_password", encryptWithPublishedKey("secret"), "GEN3");
        await(DB, "select count(*) from fasp_files", "3");
    }
}
