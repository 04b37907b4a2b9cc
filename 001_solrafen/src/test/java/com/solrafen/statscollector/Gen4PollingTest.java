/*
 * Runs the Gen3PollingTest setup against GEN4 node types, replacing node.json with a transfers
 * list in which each transfer holds one session and one file. The delegated setUp starts the
 * StandInNode. This setUp then overwrites its data file before any collector starts, so the first
 * poll already sees transfers. Tests cover paging, byte counts beyond int range, status updates,
 * recovery from an error page through the position it links, shares filtering and cluster
 * discovery.
 */
package com.solrafen.statscollector;

import static com.solrafen.statscollector.TestInstallation.await;
import static com.solrafen.statscollector.TestInstallation.query;
import static org.junit.Assert.assertEquals;


import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GEN4 nodes polled with GET /ops/transfers of the stand-in node.
 */
public class Gen4PollingTest
{
    /**
     * Fixed start time in microseconds for every session and file. End times add 60000000 µs,
     * which is 60 s.
     */
    private static final long START_USEC = 1797500000000000L;
    /**
     * A plain instance, not run by JUnit; its setUp and tearDown are called by hand below.
     */
    private final Gen3PollingTest m_Setup = new Gen3PollingTest();

    @Before
    public void setUp() throws Exception
    {
        m_Setup.setUp();
        // Transfer 1 has 3000000000 bytes, above the int maximum 2147483647, so it checks that
        // counts keep 64 bits. Page size 2 again puts the three transfers on two pages.
        writeTransfers(null, transfer(1, "completed", 3000000000L), transfer(2, "running", 100), transfer(3, "completed", 200));
    }

    @After
    public void tearDown()
    {
        m_Setup.tearDown();
    }

    private void writeTransfers(Object p_Error, JSONObject... p_Transfers) throws Exception
    {
        JSONObject data = new JSONObject().put("page_size", 2).put("transfers", new JSONArray(p_Transfers)).put("access_keys", new JSONArray())
                .put("node", new JSONObject().put("uuid", "gen4-node").put("hostname", "stand-in"));
        // The error field is written only when given; with null the file holds transfers and node
        // data only.
        if(p_Error != null) data.put("error", p_Error);
        Files.write(m_Setup.m_Data.toPath(), data.toString().getBytes("UTF-8"));
    }

    private static JSONObject transfer(int p_Id, String p_Status, long p_Bytes)
    {
        JSONObject startSpec = new JSONObject().put("ssh_port", 33001).put("fasp_port", 33001).put("rate_policy", "fair")
                .put("direction", "send").put("endpoint", "Local").put("server_cluster_id", "cluster-1").put("remote_user", "xfer")
                .put("cipher", "aes128").put("destination_path", "/in").put("cookie", "c").put("tags", new JSONObject().put("k", "v"));
        // A running session has a null end_time_usec. Byte counts, including the precalc
        // bytes_expected, all equal p_Bytes.
        JSONObject session = new JSONObject().put("id", "gen4-session-" + p_Id).put("server_node_id", "gen4-node").put("client_node_id", "client")
                .put("client_ip_address", "10.0.0.1").put("status", p_Status).put("start_time_usec", START_USEC)
                .put("end_time_usec", p_Status.equals("running") ? JSONObject.NULL : START_USEC + 60000000L).put("files_completed", 1)
                .put("bytes_written", p_Bytes).put("bytes_transferred", p_Bytes).put("bytes_lost", 0).put("elapsed_usec", 60000000L)
                .put("error_code", 0).put("error_desc", "").put("network_delay_usec", 20000).put("min_rate_kbps", 0).put("target_rate_kbps", 10000)
                .put("retry_timeout", 0).put("precalc", new JSONObject().put("files_failed", 0).put("files_excluded", 0)
                        .put("bytes_expected", p_Bytes).put("files_expected", 1).put("directories_expected", 0));
        // The file copies the lower-case transfer status, and its end time is always null.
        JSONObject file = new JSONObject().put("id", "gen4-file-" + p_Id).put("session_id", "gen4-session-" + p_Id).put("path", "/in/" + p_Id)
                .put("status", p_Status).put("size", p_Bytes).put("bytes_written", p_Bytes).put("error_code", 0).put("error_desc", "")
                .put("checksum", "").put("checksum_type", "none").put("start_time_usec", START_USEC).put("end_time_usec", JSONObject.NULL)
                .put("elapsed_usec", 60000000L);
        return new JSONObject().put("id", "gen4-transfer-" + p_Id).put("start_spec", startSpec)
                .put("sessions", new JSONArray().put(session)).put("files", new JSONArray().put(file));
    }

    @Test
    public void transfersArePolledOverPagesAndUpdated() throws Exception
    {
        m_Setup.startCollector();
        // a host name, not the address: the credentials must still go with the requests
        m_Setup.addNode("localhost", "encrypted_password", Gen3PollingTest.encryptWithPublishedKey("secret"), "GEN4_NODE");
        await(Gen3PollingTest.DB, "select count(*) from fasp_files", "3");
        String db = Gen3PollingTest.DB;
        // All three stats columns must hold the full 3000000000, because every byte field of
        // transfer 1 carries that count.
        assertEquals("3000000000|3000000000|3000000000", query(db, "select concat_ws('|', s.bytes_written, s.bytes_transferred, s.bytes_pretransfer)"
                     + " from fasp_stats s, fasp_transfers t where t.stats_id=s.id and t.transfer_id='gen4-transfer-1'"));
        assertEquals("3000000000|3000000000", query(db, "select concat_ws('|', size, bytes_written) from fasp_files where file_id='gen4-file-1'"));
        // The node's lower-case running is stored upper-case.
        assertEquals("RUNNING", query(db, "select s.status from fasp_stats s, fasp_transfers t where t.stats_id=s.id and t.transfer_id='gen4-transfer-2'"));

        // Only transfer 2 changes. Three transfer rows afterwards show it was updated, not
        // inserted again.
        writeTransfers(null, transfer(1, "completed", 3000000000L), transfer(2, "completed", 100), transfer(3, "completed", 200));
        await(db, "select s.status from fasp_stats s, fasp_transfers t where t.stats_id=s.id and t.transfer_id='gen4-transfer-2'", "COMPLETED");
        assertEquals("3", query(db, "select count(*) from fasp_transfers"));
    }

    @Test
    public void nodeAnsweringAnErrorPageIsInErrorAndResumesFromThePositionItGives() throws Exception
    {
        m_Setup.startCollector();
        m_Setup.addNode("127.0.0.1", "encrypted_password", Gen3PollingTest.encryptWithPublishedKey("secret"), "GEN4_NODE");
        await(Gen3PollingTest.DB, "select count(*) from fasp_files", "3");
        // The position reached after the first full poll, compared again after the error page.
        String token = query(Gen3PollingTest.DB, "select iteration_token from sc_nodes_poll_status");
        // An HTML body instead of a transfers page puts the node into ERROR and leaves the stored
        // token unchanged.
        writeTransfers("<html><body>Service unavailable</body></html>", transfer(4, "completed", 10));
        await(Gen3PollingTest.DB, "select node_status from fasp_nodes", "ERROR");
        assertEquals(token, query(Gen3PollingTest.DB, "select iteration_token from sc_nodes_poll_status"));
        // An error page that links /ops/transfers with iteration_token=2 makes the collector store
        // 2 as its position.
        writeTransfers("<html><a href='/ops/transfers?iteration_token=2'>retry</a></html>", transfer(4, "completed", 10));
        await(Gen3PollingTest.DB, "select iteration_token from sc_nodes_poll_status", "2");
        // With all four transfers served again, the node turns ACTIVE and transfer 4 adds the
        // fourth row.
        writeTransfers(null, transfer(1, "completed", 3000000000L), transfer(2, "running", 100), transfer(3, "completed", 200),
                       transfer(4, "completed", 10));
        await(Gen3PollingTest.DB, "select node_status from fasp_nodes", "ACTIVE");
        await(Gen3PollingTest.DB, "select count(*) from fasp_transfers", "4");
    }

    @Test
    public void filtersKeepOnlySharesTransfersAndConvertTheirUsers() throws Exception
    {
        JSONObject shares = transfer(2, "completed", 100);
        // Only transfer 2 gets the shares cookie. Transfer 1 keeps cookie c, so filtering drops it
        // along with its file.
        shares.getJSONObject("start_spec").put("cookie", "solrafen.shares:" + Base64.getEncoder().encodeToString("alice".getBytes("UTF-8")));
        writeTransfers(null, transfer(1, "completed", 10), shares);
        m_Setup.startCollector("-Dshares.session.filtering=true", "-Dshares.userconversion.enabled=true");
        m_Setup.addNode("127.0.0.1", "encrypted_password", Gen3PollingTest.encryptWithPublishedKey("secret"), "GEN4_NODE");
        await(Gen3PollingTest.DB, "select group_concat(concat_ws('|', transfer_id, user)) from fasp_transfers", "gen4-transfer-2|alice");
        assertEquals("gen4-file-2", query(Gen3PollingTest.DB, "select group_concat(file_id) from fasp_files"));
    }

    @Test
    public void clusterWithANodedUserIsDiscovered() throws Exception
    {
        m_Setup.startCollector();
        m_Setup.addNode("localhost", "encrypted_password", Gen3PollingTest.encryptWithPublishedKey("secret"), "GEN4_CLUSTER");
        await(Gen3PollingTest.DB, "select concat_ws('|', host_ip, user, user_type, node_type, reported_host_name) from fasp_nodes",
              "127.0.0.1|xfer|NODED|GEN4_CLUSTER|stand-in");
    }
}
