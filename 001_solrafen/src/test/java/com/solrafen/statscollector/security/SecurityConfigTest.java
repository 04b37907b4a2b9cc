/*
 * Checks that SecurityConfig.FromKeystore writes a keystore file under a fresh ApplicationPaths
 * folder the first time it is built. A second instance over the same paths must load that file and
 * return the same key pair, with equal encoded public and private keys, instead of making new
 * keys.
 */
package com.solrafen.statscollector.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.solrafen.statscollector.ApplicationPaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SecurityConfigTest
{
    @Test
    public void createsTheKeyPairOnceAndLoadsItAfterwards() throws Exception
    {
        File dir = Files.createTempDirectory("keystore").toFile();
        ApplicationPaths paths = new ApplicationPaths(dir.getPath());
        SecurityConfig first = new SecurityConfig.FromKeystore(paths);
        assertTrue(paths.getKeystorePath().isFile());
        SecurityConfig second = new SecurityConfig.FromKeystore(paths);
        assertArrayEquals(first.getPublicKey().getEncoded(), second.getPublicKey().getEncoded());
        assertArrayEquals(first.getPrivateKey().getEncoded(), second.getPrivateKey().getEncoded());
    }
}
