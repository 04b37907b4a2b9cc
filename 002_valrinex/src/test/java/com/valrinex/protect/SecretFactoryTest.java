package com.valrinex.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solrafen.stubs.StandInKeystoreHost;
import com.solrafen.stubs.StandInVault;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class SecretFactoryTest
{
    private static File s_Dir;

    @BeforeClass
    public static void setUp() throws Exception
    {
        StandIns.linkProtectPrograms();
        s_Dir = Files.createTempDirectory("secrets").toFile();
    }

    /**
     * Builds a resolver for the reference and turns the secret it returns into a String.
     */
    private static String resolve(String p_Reference, Map<String, String> p_Env) throws Exception
    {
        return new String(SecretFactory.createResolver(p_Reference, p_Env).getSecret());
    }

    private static File write(String p_Name, String p_Text) throws Exception
    {
        File f = new File(s_Dir, p_Name);
        Files.write(f.toPath(), p_Text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void clearValueComesBackAsItIs() throws Exception
    {
        // A reference with no known scheme comes back unchanged, and a null environment is
        // accepted.
        assertEquals("plain pw", resolve("plain pw", null));
    }

    @Test
    public void vaultReferenceWithTheTokenFromEnvironmentFileOrMap() throws Exception
    {
        // The server accepts token tok-1 and serves the JSON file, where path secret/ds holds the
        // key outgoing.
        StandInVault vault = new StandInVault("tok-1", write("vault.json", "{\"secret/ds\": {\"outgoing\": \"vault-pw\"}}"));
        // Port 0 lets start choose a free port, which it returns.
        int port = vault.start(0);
        try
        {
            String ref = "vault://127.0.0.1:" + port + "/v1/secret/ds/outgoing?protocol=http";
            // Without toktype, the token is read from VAULT_TOKEN in the map.
            assertEquals("vault-pw", resolve(ref, Collections.singletonMap("VAULT_TOKEN", "tok-1")));
            File token = write("token", "tok-1\n");
            // toktype=file reads the token from the file named by tokname; the trailing newline in
            // that file must not spoil the token.
            assertEquals("vault-pw", resolve(ref + "&toktype=file&tokname=" + token.getPath(), null));
            assertEquals("vault-pw", resolve(ref + "&toktype=map&tokname=mine", Collections.singletonMap("mine", "tok-1")));
            try
            {
                resolve(ref, Collections.singletonMap("VAULT_TOKEN", "wrong"));
                fail("wrong token");
            }
            catch(ProtectException ex)
            {
                assertTrue(ex.getMessage(), ex.getMessage().startsWith("[RESOLVER_FAILED]"));
            }
        }
        finally
        {
            vault.stop();
        }
    }

    @Test
    public void keystoreReferenceFromAFileAndFromTheKeystoreHost() throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        // A PBE secret key built from ks-pw is stored under alias db; the store and the entry
        // share storepw, which the resolver gets from KEYSTORE_PASS.
        ks.setEntry("db", new KeyStore.SecretKeyEntry(SecretKeyFactory.getInstance("PBE").generateSecret(new PBEKeySpec("ks-pw".toCharArray()))),
                    new KeyStore.PasswordProtection("storepw".toCharArray()));
        File store = new File(s_Dir, "store.p12");
        try(FileOutputStream out = new FileOutputStream(store))
        {
            ks.store(out, "storepw".toCharArray());
        }
        Map<String, String> env = new HashMap<String, String>();
        env.put("KEYSTORE_PASS", "storepw");
        assertEquals("ks-pw", resolve("ks://" + store.getPath() + "/db", env));
        File defaultStore = new File(new File(SrUtils.DEFAULT_KEYSTORE_LOCATION_PATH).getParentFile(), "keystore.pkcs12");
        defaultStore.getParentFile().mkdirs();
        Files.copy(store.toPath(), defaultStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("ks-pw", resolve("ks:///db", env));

        File trust = new File(s_Dir, "trust.p12");
        StandInKeystoreHost host = new StandInKeystoreHost("aG9zdDpwdw==", s_Dir);
        // The host serves files from s_Dir and writes its own certificate into trust, which is
        // loaded below.
        int port = host.start(0, trust);
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try(FileInputStream in = new FileInputStream(trust))
        {
            trusted.load(in, "stand-in".toCharArray());
        }
        tmf.init(trusted);
        context.init(null, tmf.getTrustManagers(), null);
        // Sets the default socket factory for every HttpsURLConnection in this JVM, so the
        // resolver accepts the host's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        try
        {
            env.put("KEYSTORE_HOST_TOKEN", "aG9zdDpwdw==");
            // The reference names the host, a file in the host's folder and the alias, and
            // KEYSTORE_HOST_TOKEN carries the token the host checks.
            assertEquals("ks-pw", resolve("ks://localhost:" + port + "/store.p12/db", env));
            // Any other token is refused, so this resolve must fail.
            env.put("KEYSTORE_HOST_TOKEN", "d3Jvbmc=");
            resolve("ks://localhost:" + port + "/store.p12/db", env);
            fail("refused by the host");
        }
        catch(ProtectException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("[RESOLVER_FAILED]"));
        }
        finally
        {
            host.stop();
        }
    }

    @Test
    public void asprotectValueInlineInAFileAndWithItsOwnProgram() throws Exception
    {
        Map<String, String> env = Collections.singletonMap("SOLRAFEN_SCP_FILEPASS", "file-pw");
        // With no file, encrypt returns the value to put after asprotect:. With a path, it writes
        // the value to that file, and the reference then names the file.
        String inline = ByAsProtect.encrypt("as-pw", "file-pw", null, null);
        assertEquals("as-pw", resolve("asprotect:" + inline, env));
        File file = new File(s_Dir, "db.protected");
        ByAsProtect.encrypt("file-as-pw", "file-pw", null, file.getPath());
        assertEquals("file-as-pw", resolve("asprotect:" + file.getPath(), env));
        String program = new File("stubs/bin/asunprotect").getAbsolutePath();
        assertEquals("as-pw", resolve("asprotect:///" + inline + "?asunprotect=" + program + "&toktype=map&tokname=p",
                                      Collections.singletonMap("p", "file-pw")));
        try
        {
            resolve("asprotect:" + inline, Collections.singletonMap("SOLRAFEN_SCP_FILEPASS", "wrong"));
            fail("wrong password");
        }
        catch(ProtectException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("[RESOLVER_FAILED]"));
        }
    }
}
