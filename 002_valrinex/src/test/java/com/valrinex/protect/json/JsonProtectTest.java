/*
 * Checks how the ObjectMapper configured by JsonProtect writes an account's @Sensitive field and
 * SensitiveMap values. With the no-argument constructor they come out masked. With a file password
 * they get an asprotect: prefix and read back to clear text. With the third argument true, the
 * JSON holds each value's path while the value goes to a file of that name in the folder.
 */
package com.valrinex.protect.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valrinex.protect.StandIns;
import com.valrinex.protect.annotations.Sensitive;
import com.valrinex.protect.model.SensitiveMap;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class JsonProtectTest
{
    public static class Account
    {
        public String user = "bob";
        @Sensitive
        public String password = "p1";
        public SensitiveMap extra = new SensitiveMap();
    }

    @Test
    public void sensitiveValuesAreMaskedOrProtectedAndReadBack() throws Exception
    {
        // The protect programs must be linked before any protecting mapper runs.
        StandIns.linkProtectPrograms();
        Account account = new Account();
        account.extra.put("db", "p2");
        assertEquals("{\"user\":\"bob\",\"password\":\"xxxxx\",\"extra\":{\"db\":\"xxxxx\"}}",
                     new JsonProtect().createConfiguredObjectMapper().writeValueAsString(account));

        JsonProtect protect = new JsonProtect("file-pw", Files.createTempDirectory("protect").toFile(), false);
        ObjectMapper mapper = protect.createConfiguredObjectMapper();
        String json = mapper.writeValueAsString(account);
        // The protected text differs from run to run, so only the asprotect: prefix and the field
        // order are matched.
        assertTrue(json, json.matches("\\{\"user\":\"bob\",\"password\":\"asprotect:[^\"]+\",\"extra\":\\{\"db\":\"asprotect:[^\"]+\"\\}\\}"));
        Account read = mapper.readValue(json, Account.class);
        assertEquals("p1", read.password);
        assertEquals("p2", read.extra.get("db"));

        // protected into files named by the path, written as text or as bytes
        File folder = Files.createTempDirectory("protect").toFile();
        mapper = new JsonProtect("file-pw", folder, true).createConfiguredObjectMapper();
        // The string form runs first, so the byte form asserted below is written to a folder that
        // already holds the files.
        mapper.writeValueAsString(account);
        assertEquals("{\"user\":\"bob\",\"password\":\"asprotect:password\",\"extra\":{\"db\":\"asprotect:extra.db\"}}",
                     new String(mapper.writeValueAsBytes(account), "UTF-8"));
        assertTrue(new File(folder, "extra.db").isFile());
    }
}
