/*
 * Runs AdminApp commands against a test database and installation folder made fresh before each
 * test, then checks the tables with TestInstallation.query and sql. Prompts read System.in, which
 * is replaced once by a stream that forwards to s_Answers, so a test sets its answers by assigning
 * that field. The tests cover creating, recreating and migrating the schema, regenerating keys,
 * and the exit codes of options given without a command.
 */
package com.solrafen.statscollector.tools;

import static com.solrafen.statscollector.TestInstallation.query;
import static com.solrafen.statscollector.TestInstallation.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrafen.statscollector.ApplicationPaths;
import com.solrafen.statscollector.TestInstallation;
import com.solrafen.statscollector.security.PasswordManager;
import com.solrafen.statscollector.security.SecurityConfig;
import com.solrafen.statscollector.tools.db.CancelledByUserException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class AdminAppTest
{
    private static final String DB = "sc_test_admin";
    /** What the prompts read: each test sets its answers. */
    private static InputStream s_Answers = new ByteArrayInputStream(new byte[0]);
    private File m_Dir;

    @BeforeClass
    public static void answerPromptsFromTheTest()
    {
        // The anonymous stream reads s_Answers on each call, so later assignments to the field
        // take effect without setting System.in again.
        System.setIn(new InputStream()
        {
            @Override
            public int read() throws java.io.IOException
            {
                return s_Answers.read();
            }
        });
    }

    @Before
    public void setUp() throws Exception
    {
        // Drops the database, restores system properties to their state before any test and copies
        // etc and dbscripts into a new temp folder, so each test starts without a schema.
        m_Dir = TestInstallation.create(DB);
    }

    @Test
    public void dbCreateMakesTheSchemaOnceOnly() throws Exception
    {
        // connection parameters after the database name stay out of the name
        System.setProperty("statscollector.db.database", DB + "?connectTimeout=5000");
        assertEquals(0, AdminApp.run("db-create", "--quiet"));
        // The query uses the plain name, so the schema was made in sc_test_admin and not in a
        // database whose name has the suffix.
        assertEquals("7", query(DB, "select schema_version from sc_version"));
        assertEquals("1", query(DB, "select next from sc_iterator_sequence"));
        assertEquals("0", query(DB, "select count(*) from fasp_files"));
        try
        {
            // A second create over the existing schema ends in an SQLException rather than an exit
            // code.
            AdminApp.run("db-create", "--quiet");
            fail("database exists");
        }
        catch(SQLException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("database exists"));
        }
    }

    @Test
    public void dbRecreateDropsTheDataOnlyWhenConfirmed() throws Exception
    {
        AdminApp.run("db-create", "--quiet");
        sql(DB, "insert into configuration (name, value) values ('x', 'y')");
        // Answering n makes db-recreate throw CancelledByUserException; the row is checked in the
        // catch to show that nothing was dropped.
        s_Answers = new ByteArrayInputStream("n\n".getBytes());
        try
        {
            AdminApp.run("db-recreate");
            fail("not cancelled");
        }
        catch(CancelledByUserException ex)
        {
            assertEquals("y", query(DB, "select value from configuration where name='x'"));
        }
        // With y the schema is dropped and made again, so the row is gone and the version is back
        // at 7.
        s_Answers = new ByteArrayInputStream("y\n".getBytes());
        assertEquals(0, AdminApp.run("db-recreate"));
        assertNull(query(DB, "select value from configuration where name='x'"));
        assertEquals("7", query(DB, "select schema_version from sc_version"));
    }

    @Test
    public void dbMigrateFillsRefUuidsOfAVersion2Database() throws Exception
    {
        AdminApp.run("db-create", "--quiet");
        assertEquals(0, AdminApp.run("db-migrate", "--quiet"));
        // Rolls the schema back to version 2 by removing ref_uuid and lowering the version, then
        // adds two rows that lack that column's value.
        sql(DB, "alter table sc_nodes_poll_config drop column ref_uuid", "update sc_version set schema_version=2",
            "insert into sc_nodes_poll_config (host_name, user_name) values ('a', 'u'), ('b', 'u')");
        assertEquals(0, AdminApp.run("db-migrate", "--quiet"));
        assertEquals("7", query(DB, "select schema_version from sc_version"));
        // Both rows must get distinct 36-character values, the length of a UUID in text form.
        assertEquals("2", query(DB, "select count(distinct ref_uuid) from sc_nodes_poll_config where length(ref_uuid)=36"));
    }

    @Test
    public void dbMigrateCopiesTheNodesOfA1xDatabaseWithTheirPasswordsReencrypted() throws Exception
    {
        File secret = new File(m_Dir, "secret.yml");
        Files.write(secret.toPath(), "secret: 0123456789abcdefXYZ\n".getBytes());
        System.setProperty("statscollector.faspex.secret", secret.getPath());
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"), new IvParameterSpec(new byte[16]));
        // The old format encrypts the password followed by its salt, secretpw then NaCl, padded
        // with spaces to 16 bytes, because NoPadding accepts only whole AES blocks.
        String old = Base64.getEncoder().encodeToString(aes.doFinal("secretpwNaCl    ".getBytes()));
        // Builds the older layout by hand: no sc_version table, only c_configurations and nodes.
        sql(null, "create database " + DB);
        sql(DB, "create table c_configurations (id int)",
            "create table nodes (host varchar(255), api_port int, api_username varchar(255), encrypted_api_password varchar(255),"
            + " salt varchar(64), `ssl` int, should_poll int, created_at datetime, updated_at datetime)",
            "insert into nodes values ('n1', 9092, 'bob', '" + old + "', 'NaCl', 1, 1, now(), now()),"
            + " ('n2', 9092, 'al', null, null, 0, 0, now(), now())");
        assertEquals(0, AdminApp.run("db-migrate", "--quiet"));
        assertEquals("7", query(DB, "select schema_version from sc_version"));
        // Only n1 is copied; n2 has should_poll 0 and no password.
        assertEquals("1", query(DB, "select count(*) from sc_nodes_poll_config"));
        String encrypted = query(DB, "select encrypted_password from sc_nodes_poll_config where host_name='n1' and use_https=1");
        // Decrypting with this installation's keystore proves the password was re-encrypted under
        // its keys, with the salt removed.
        PasswordManager pm = new PasswordManager(new SecurityConfig.FromKeystore(new ApplicationPaths(m_Dir.getPath())));
        assertEquals("secretpw", pm.decrypt(encrypted));
    }

    @Test
    public void regenerateKeysReplacesTheKeystoreAndThePublishedKey() throws Exception
    {
        AdminApp.run("db-create", "--quiet");
        // Each run publishes a PEM public key under the configuration name public.key, and the
        // second run must give a different key.
        assertEquals(0, AdminApp.run("regenerate-keys"));
        String first = query(DB, "select value from configuration where name='public.key'");
        assertTrue(first.startsWith("-----BEGIN PUBLIC KEY-----"));
        assertEquals(0, AdminApp.run("regenerate-keys"));
        String second = query(DB, "select value from configuration where name='public.key'");
        assertNotEquals(first, second);
        assertTrue(new File(m_Dir, "etc/keystore.jks").isFile());
    }

    @Test
    public void optionsWithoutACommand() throws Exception
    {
        // --help and -A return 0, no arguments return 2 and an unknown option returns 1.
        assertEquals(0, AdminApp.run("--help"));
        assertEquals(0, AdminApp.run("-A"));
        assertEquals(2, AdminApp.run());
        assertEquals(1, AdminApp.run("--bogus"));
    }
}
