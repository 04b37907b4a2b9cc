/*
 * Tests ProtectedProperties in two ways: by running its main class in a child JVM on the test
 * classpath with the file password in the environment, and in process on an input stream. Comment
 * tags drive the result: @sensitive values are decrypted for users, @hidden entries are dropped,
 * and @comment-out entries stay as comment lines, continuation lines included. Clear sensitive
 * text flags the properties as needing a save and is stored in protected form, which a reload
 * decrypts.
 */
package com.valrinex.protect.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valrinex.protect.ByAsProtect;
import com.valrinex.protect.StandIns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class ProtectedPropertiesTest
{
    /**
     * The environment that the file password is read from, given to both the child process and the
     * constructor.
     */
    private static final Map<String, String> ENV = Collections.singletonMap("SOLRAFEN_SCP_FILEPASS", "file-pw");

    @BeforeClass
    public static void link() throws Exception
    {
        StandIns.linkProtectPrograms();
    }

    @Test
    public void commandLineWritesTheFileForUsers() throws Exception
    {
        File dir = Files.createTempDirectory("props").toFile();
        File source = new File(dir, "source.properties");
        File dest = new File(dir, "dest.properties");
        // Encrypted with the same file password the environment gives, so the command can decrypt
        // it.
        String protectedPw = "asprotect:" + ByAsProtect.encrypt("db-pw", "file-pw", null, null);
        Files.write(source.toPath(), ("# database\n"
                                      + "db.url=jdbc:mysql://db/x\n"
                                      + "# @sensitive\n"
                                      + "db.password=" + protectedPw + "\n"
                                      + "contact=ops@hidden.example\n"
                                      + "# @hidden\n"
                                      + "internal=1\n"
                                      + "# @comment-out\n"
                                      + "old.setting=a \\\n"
                                      + "    b\n").getBytes("UTF-8"));
        assertEquals(0, run("--source=" + source, "--dest=" + dest));
        // The sensitive line is rewritten as key = value in clear, the tag comments are gone, the
        // hidden entry is absent, and both lines of the continued entry get a leading #.
        assertEquals("# database\n"
                     + "db.url=jdbc:mysql://db/x\n"
                     + "db.password = db-pw\n"
                     + "contact=ops@hidden.example\n"
                     + "#old.setting=a \\\n"
                     + "#    b\n", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));

        Files.write(dest.toPath(), "newer".getBytes("UTF-8"));
        // The dest is made newer than the source, so with --overwrite=false the run leaves it
        // unchanged and still exits 0.
        dest.setLastModified(source.lastModified() + 10000);
        assertEquals(0, run("--source=" + source, "--dest=" + dest, "--overwrite=false"));
        assertEquals("newer", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // A missing source makes the command exit with status 1.
        assertEquals(1, run("--source=" + new File(dir, "missing.properties"), "--dest=" + dest));
    }

    /**
     * Starts the main class with the current JVM's java and classpath, shares its console with the
     * test, and returns its exit status.
     */
    private static int run(String... p_Args) throws Exception
    {
        String[] command = new String[p_Args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = ProtectedProperties.class.getName();
        System.arraycopy(p_Args, 0, command, 4, p_Args.length);
        ProcessBuilder pb = new ProcessBuilder(command).inheritIO();
        pb.environment().putAll(ENV);
        return pb.start().waitFor();
    }

    @Test
    public void clearSensitiveValuesAreProtectedAndStored() throws Exception
    {
        String text = "a=1\n# @sensitive\npw=clear \\\n  text\n";
        // The continued value joins to "clear text", and because it is not protected the
        // properties report that they need a save.
        ProtectedProperties props = new ProtectedProperties(ENV, new ByteArrayInputStream(text.getBytes("UTF-8")), null, false);
        assertTrue(props.isNeedSave());
        assertEquals("clear text", props.getUserProperties().getProperty("pw"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, null);
        String stored = out.toString("UTF-8");
        assertFalse(stored, stored.contains("clear"));
        assertTrue(stored, stored.contains("pw = asprotect\\:"));

        ProtectedProperties again = new ProtectedProperties(ENV, new ByteArrayInputStream(out.toByteArray()), null, false);
        assertFalse(again.isNeedSave());
        // Reloading the stored form finds one protected value to decrypt and nothing left to save.
        assertEquals(1, again.decryptedCount());
        Properties user = again.getUserProperties();
        assertEquals("clear text", user.getProperty("pw"));
        assertEquals("1", user.getProperty("a"));
    }
}
