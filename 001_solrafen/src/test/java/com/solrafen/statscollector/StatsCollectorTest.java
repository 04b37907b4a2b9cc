/*
 * Starts collectors against a fresh database made by db-create and checks daemon behaviour through
 * rows, logs and threads. It covers key publishing, refused starts, failing API commands, purging,
 * retry timeouts, release of stale poll locks, deadlock reports, shutdown, discarded transactions
 * and the database clock. Tests insert rows with sql, start with -D arguments, then wait for or
 * query the outcome. tearDown destroys whatever collector m_Collector last held.
 */
package com.solrafen.statscollector;

import static com.solrafen.statscollector.TestInstallation.await;
import static com.solrafen.statscollector.TestInstallation.query;
import static com.solrafen.statscollector.TestInstallation.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrafen.common.jdbc.DbTx;
import com.solrafen.common.jdbc.DbTxFactory;
import com.solrafen.statscollector.datastore.JdbcDataSourceProvider;
import com.solrafen.statscollector.datastore.mysql.DbServerClock;
import com.solrafen.statscollector.tools.AdminApp;
import com.google.common.base.Ticker;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class StatsCollectorTest
{
    private static final String DB = "sc_test_daemon";
    private File m_Dir;
    private StatsCollector m_Collector;

    @Before
    public void setUp() throws Exception
    {
        m_Dir = TestInstallation.create(DB);
        assertEquals(0, AdminApp.run("db-create", "--quiet"));
    }

    @After
    public void tearDown()
    {
        if(m_Collector != null) m_Collector.destroy();
    }

    private StatsCollector start(String... p_Args) throws Exception
    {
        // The collector is stored before init, so tearDown destroys it even when init or start
        // throws.
        m_Collector = StatsCollector.create(p_Args);
        m_Collector.init();
        m_Collector.start();
        return m_Collector;
    }

    @Test
    public void startPublishesTheKeyAndRefusesAnotherKeystoreOrSchema() throws Exception
    {
        start().destroy();
        String key = query(DB, "select value from configuration where name='public.key'");
        assertTrue(key.startsWith("-----BEGIN PUBLIC KEY-----"));
        // A second start with the same keystore succeeds. Deleting keystore.jks makes the next
        // start generate a new pair, and start then fails naming that file.
        start().destroy();
        assertTrue(new File(m_Dir, "etc/keystore.jks").delete());
        try
        {
            start();
            fail("another keystore");
        }
        catch(IllegalStateException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("keystore.jks"));
        }
        // With schema_version set to 6, start fails on the schema check. The last assertion shows
        // neither failed start changed the published key.
        sql(DB, "update sc_version set schema_version=6");
        try
        {
            start();
            fail("old schema");
        }
        catch(IllegalStateException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("DB schema not up-to-date"));
        }
        assertEquals(key, query(DB, "select value from configuration where name='public.key'"));
    }

    @Test
    public void apiCommandsThatCannotRunFail() throws Exception
    {
        // Unparsable text, an empty object, and unparsable text with removal ON_COMPLETION. The
        // first two end FAILED with a message, and the third row is deleted even though it failed.
        sql(DB, "insert into api_commands (command, removal) values ('no json', 'NEVER'), ('{}', 'NEVER'), ('no json', 'ON_COMPLETION')");
        start();
        assertEquals("FAILED", query(DB, "select status from api_commands where id=1"));
        assertTrue(query(DB, "select result from api_commands where id=1").startsWith("Cannot parse api command [no json]"));
        assertTrue(query(DB, "select result from api_commands where id=2").contains("No API command specified"));
        assertEquals("0", query(DB, "select count(*) from api_commands where id=3"));
    }

    @Test
    public void purgeDeletesOnlyTheOldStatsWithTheirSessionsTransfersAndFiles() throws Exception
    {
        // Stats 1 stopped two days ago and stats 2 just now. With an age of 1d only stats 1 goes,
        // together with its session, its transfer and, through transfer_id, its file.
        sql(DB, "insert into fasp_stats (id, status, started_at, stopped_at) values"
                + " (1, 'COMPLETED', now() - interval 3 day, now() - interval 2 day), (2, 'COMPLETED', now(), now())",
            "insert into fasp_sessions (session_id, stats_id) values ('s1', 1), ('s2', 2)",
            "insert into fasp_transfers (transfer_id, stats_id) values ('t1', 1), ('t2', 2)",
            "insert into fasp_files (file_id, transfer_id) values ('f1', 't1'), ('f2', 't2')");
        start("-Dpurgestats.enabled=true", "-Dpurgestats.age=1d");
        await(DB, "select group_concat(session_id) from fasp_sessions", "s2");
        assertEquals("2", query(DB, "select group_concat(id) from fasp_stats"));
        assertEquals("t2", query(DB, "select group_concat(transfer_id) from fasp_transfers"));
        assertEquals("f2", query(DB, "select group_concat(file_id) from fasp_files"));
    }

    @Test
    public void transferCleanupTimesOutRetriesThatRanOutOfTime() throws Exception
    {
        // Both stats started an hour ago. A retry_timeout of 60 s has run out for t1 but 86400 s
        // has not for t2, so only stats 1 becomes ERROR.
        sql(DB, "insert into fasp_stats (id, status, started_at) values (1, 'WILLRETRY', now() - interval 1 hour),"
                + " (2, 'WILLRETRY', now() - interval 1 hour)",
            "insert into fasp_transfers (transfer_id, stats_id, retry_timeout) values ('t1', 1, 60), ('t2', 2, 86400)");
        start("-Dtransfer.cleanup.safety.interval=1s");
        await(DB, "select status from fasp_stats where id=1", "ERROR");
        assertEquals("Retry session missing: timed out", query(DB, "select err_desc from fasp_stats where id=1"));
        assertEquals("WILLRETRY", query(DB, "select status from fasp_stats where id=2"));
    }

    @Test
    public void pollLockOfAStoppedCollectorIsReleased() throws Exception
    {
        // A LOCKED poll status held by another collector id, with keep_alive_ts 1, which the
        // starting collector must clear.
        sql(DB, "insert into fasp_nodes (id, host_ip, host_name, node_type, reported_at) values (1, '127.0.0.2', 'n', 'GEN5', now())",
            "insert into sc_nodes_poll_status (id, locked_by, keep_alive_ts, poll_status) values (1, 'stopped-collector', 1, 'LOCKED')");
        start();
        await(DB, "select count(*) from sc_nodes_poll_status where locked_by='stopped-collector'", "0");
    }

    @Test
    public void deadlockIsDetectedAndTheCollectorGoesOn() throws Exception
    {
        // Collects StatsCollector's log events so the deadlocked thread names can be looked for.
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        ((Logger)LoggerFactory.getLogger(StatsCollector.class)).addAppender(log);
        // Only created, neither initialised nor started; the deadlock check still reports every
        // 100 ms, and CONTINUE keeps the process going.
        m_Collector = StatsCollector.create(new String[] {"-Ddeadlock.checkperiod=100ms", "-Ddeadlock.action=CONTINUE"});
        ReentrantLock a = new ReentrantLock();
        ReentrantLock b = new ReentrantLock();
        // The threads take the same two locks in opposite order, so each ends up waiting for the
        // other.
        Thread one = lockBoth("deadlocked-one", a, b);
        Thread two = lockBoth("deadlocked-two", b, a);
        try
        {
            long end = System.currentTimeMillis() + 10000;
            // Polls the log for up to 10 s until the second thread's name appears, then requires
            // the first's as well.
            while(log.list.stream().noneMatch(e -> e.getFormattedMessage().contains("deadlocked-two")) && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().contains("deadlocked-one")));
        }
        finally
        {
            // lockInterruptibly lets these interrupts end both waits; the threads are daemons in
            // any case.
            one.interrupt();
            two.interrupt();
            ((Logger)LoggerFactory.getLogger(StatsCollector.class)).detachAppender(log);
        }
    }

    private static Thread lockBoth(String p_Name, ReentrantLock p_First, ReentrantLock p_Second)
    {
        Thread t = new Thread(() -> {
            try
            {
                p_First.lockInterruptibly();
                // The pause lets the other thread take its first lock, so both second lock
                // requests block.
                Thread.sleep(200);
                p_Second.lockInterruptibly();
            }
            catch(InterruptedException ex)
            {
                // the test ends the deadlock
            }
        }, p_Name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Test
    public void destroyStopsPollingAndTheTasks() throws Exception
    {
        // m_Collector is cleared so tearDown does not destroy it again. After 200 ms no scheduler
        // or poller thread may remain.
        start().destroy();
        m_Collector = null;
        Thread.sleep(200);
        for(Thread t : Thread.getAllStackTraces().keySet())
        {
            assertFalse(t.getName(), t.getName().equals("PollScheduler") || t.getName().startsWith("Poller-")
                                     || t.getName().equals("AuxiliaryTaskScheduler"));
        }
    }

    @Test
    public void workNeitherCommittedNorRolledBackIsDiscardedOnClose() throws Exception
    {
        // A factory with no collector, used only to get a DbTxFactory.
        ApplicationFactory factory = new ApplicationFactory(new String[0]);
        try
        {
            DbTx tx = factory.getInstance(DbTxFactory.class).createTx();
            tx.start();
            tx.createStatement().executeUpdate("insert into configuration (name, value) values ('x', 'y')");
            // close without commit or rollback must discard the insert, so the later query finds
            // no row named x.
            tx.close();
            assertEquals("0", query(DB, "select count(*) from configuration where name='x'"));
        }
        finally
        {
            // Destroyed in finally, whether or not the assertion holds.
            factory.getInstance(JdbcDataSourceProvider.class).destroy();
        }
    }

    @Test
    public void serverClockSyncsWithTheDatabaseAgainEachPeriod() throws Exception
    {
        ApplicationFactory factory = new ApplicationFactory(new String[0]);
        Logger logger = (Logger)LoggerFactory.getLogger(DbServerClock.class);
        ListAppender<ILoggingEvent> log = new ListAppender<ILoggingEvent>();
        log.start();
        logger.addAppender(log);
        logger.setLevel(Level.INFO);
        // A one-element array lets the anonymous Ticker return a value the loop changes; the
        // clocks read elapsed time from it.
        long[] nanos = {0};
        Ticker ticker = new Ticker()
        {
            @Override
            public long read()
            {
                return nanos[0];
            }
        };
        try
        {
            // synced on the first call, and the offset applies to the local clock it was measured on
            DbServerClock behind = new DbServerClock(factory.getInstance(DbTxFactory.class), () -> System.currentTimeMillis() - 3600000L, ticker, 1000);
            // The supplied local clock runs an hour behind, yet the result lies within 5 s of real
            // time.
            assertEquals(System.currentTimeMillis(), behind.currentTimeMillis(), 5000);
            DbServerClock clock = new DbServerClock(factory.getInstance(DbTxFactory.class), System::currentTimeMillis, ticker, 1000);
            for(int i = 0; i < 3; i++)
            {
                // Each step moves the shared ticker 2 s, past the period of 1000 passed to the
                // constructor, so each call is expected to sync and log again.
                nanos[0] += TimeUnit.SECONDS.toNanos(2);
                clock.currentTimeMillis();
            }
            assertEquals(3, log.list.stream().filter(e -> e.getFormattedMessage().startsWith("DB server clock offset")).count());
        }
        finally
        {
            logger.detachAppender(log);
            // setLevel(null) makes the logger inherit its level again.
            logger.setLevel(null);
            factory.getInstance(JdbcDataSourceProvider.class).destroy();
        }
    }
}
