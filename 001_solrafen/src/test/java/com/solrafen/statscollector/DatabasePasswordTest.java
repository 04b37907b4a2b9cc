/*
 * Gives persistence.xml a database password as a secret reference instead of clear text and checks
 * that both the admin program and the daemon resolve it and connect. A dedicated MySQL user gets
 * the real password. It is first referenced as an encrypted string with a token file, then as a
 * path served by StandInVault over HTTP with the same token file. The @After step drops that user
 * again.
 */
package com.solrafen.statscollector;

import static com.solrafen.statscollector.TestInstallation.query;
import static com.solrafen.statscollector.TestInstallation.sql;
import static org.junit.Assert.assertEquals;

import com.solrafen.statscollector.tools.AdminApp;
import com.solrafen.stubs.StandInVault;
import com.valrinex.protect.ByAsProtect;
import com.valrinex.protect.StandIns;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/**
 * The database password in etc/persistence.xml given as a secret reference.
 */
public class DatabasePasswordTest
{
    private static final String DB = "sc_test_password";

    @After
    public void dropUser() throws Exception
    {
        sql(null, "drop user if exists 'sc_secret'@'%'");
    }

    private static void persistenceXml(File p_Dir, String p_Password) throws Exception
    {
        // Only '&' is escaped, because the reference URIs join their query parameters with '&' and
        // would otherwise break the XML.
        Files.write(new File(p_Dir, "etc/persistence.xml").toPath(), ("<persistence><persistence-unit name=\"production\"><properties>"
                + "<property name=\"hibernate.connection.url\" value=\"jdbc:mysql://127.0.0.1:3306/" + DB + "\"/>"
                + "<property name=\"hibernate.connection.username\" value=\"sc_secret\"/>"
                + "<property name=\"hibernate.connection.password\" value=\"" + p_Password.replace("&", "&amp;") + "\"/>"
                + "</properties></persistence-unit></persistence>").getBytes("UTF-8"));
    }

    @Test
    public void adminProgramAndDaemonConnectWithAProtectedOrVaultPassword() throws Exception
    {
        StandIns.linkProtectPrograms();
        File dir = TestInstallation.create(DB);
        sql(null, "create user 'sc_secret'@'%' identified by 'db-secret-pw'", "grant all on *.* to 'sc_secret'@'%'");
        File token = new File(dir, "token");
        Files.write(token.toPath(), "file-pw\n".getBytes("UTF-8"));
        persistenceXml(dir, "asprotect:///" + ByAsProtect.encrypt("db-secret-pw", "file-pw", null, null) + "?toktype=file&tokname=" + token);
        // Exit code 0 of db-create shows the admin program connected with the decrypted password.
        assertEquals(0, AdminApp.run("db-create", "--quiet"));

        File secrets = new File(dir, "vault.json");
        Files.write(secrets.toPath(), "{\"secret/db\": {\"password\": \"db-secret-pw\"}}".getBytes("UTF-8"));
        StandInVault vault = new StandInVault("file-pw", secrets);
        // Port 0 lets the vault take a free port, which the reference URI below then names.
        int port = vault.start(0);
        StatsCollector collector = null;
        try
        {
            persistenceXml(dir, "vault://127.0.0.1:" + port + "/v1/secret/db/password?protocol=http&toktype=file&tokname=" + token);
            collector = StatsCollector.create(new String[0]);
            collector.init();
            // A published key row shows that init reached the database with the password taken
            // from the vault.
            assertEquals("1", query(DB, "select count(*) from configuration where name='public.key'"));
        }
        finally
        {
            // Runs even when an assertion fails, so neither the collector nor the vault port
            // outlives the test.
            if(collector != null) collector.destroy();
            vault.stop();
        }
    }
}
