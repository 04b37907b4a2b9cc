/*
 * Tests the ByAsProtect command line together with the ProcessMonitor timeout and the default
 * LogSanitizer.
 */
package com.valrinex.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrinex.common.util.ProcessMonitor;
import com.valrinex.protect.log.LogSanitizer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;

public class ByAsProtectTest
{
    /**
     * System.out is restored in finally even when main throws; the printed text comes back
     * trimmed.
     */
    private static String main(String... p_Args) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try
        {
            ByAsProtect.main(p_Args);
        }
        finally
        {
            System.setOut(out);
        }
        return captured.toString("UTF-8").trim();
    }

    @Test
    public void commandLinePrintsAValueThatResolvesBack() throws Exception
    {
        StandIns.linkProtectPrograms();
        String value = main("db-pw", "file-pw");
        // The printed value, prefixed with asprotect:, must resolve back with the same file
        // password given under SOLRAFEN_SCP_FILEPASS.
        SecretResolver resolver = SecretFactory.createResolver("asprotect:" + value, Collections.singletonMap("SOLRAFEN_SCP_FILEPASS", "file-pw"));
        assertEquals("db-pw", new String(resolver.getSecret()));
        // With a single argument the program prints its usage text instead.
        assertTrue(main("db-pw").startsWith("Usage:"));
    }

    @Test
    public void programThatTimesOutIsEndedAndReported() throws Exception
    {
        long start = System.currentTimeMillis();
        try
        {
            // sleep 30 must be ended at the limit of 300 and reported as timed out; the ten-second
            // bound below shows it was not left to run.
            ProcessMonitor.execute(new ProcessBuilder("sleep", "30"), 300, true);
            fail("no timeout");
        }
        catch(ProcessMonitor.ProcessException ex)
        {
            assertTrue(ex.getMessage(), ex.getMessage().contains("timed out after"));
        }
        assertTrue(System.currentTimeMillis() - start < 10000);
        // The sample body is 13 characters, its newline included, and the sanitizer replaces it
        // with that length.
        assertEquals("Body-length [13]", LogSanitizer.DEFAULT.sanitize("{\"pw\":\"abc\"}\n"));
    }
}
