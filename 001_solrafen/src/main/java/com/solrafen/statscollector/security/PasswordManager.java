package com.solrafen.statscollector.security;

import com.solrafen.statscollector.datastore.mysql.MySqlDatastoreImpl;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides encryption and decryption of passwords.
 */
public class PasswordManager {

    // **********************************************************************
    // ** PROPERTIES
    // **********************************************************************

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(MySqlDatastoreImpl.class);

    /**
     * The security configuration.
     */
    private final SecurityConfig m_SecurityConfig;

    /**
     * Cached passwords. Map (encrypted-password->decrypted-password)
     */
    private final Map<String, String> m_Cache = Collections.synchronizedMap(new HashMap<String, String>());

    // **********************************************************************
    // ** CONSTRUCTORS
    // **********************************************************************

    /**
     * Constructor.
     * @param p_SecurityConfig The security config.
     */
    @Inject
    public PasswordManager(SecurityConfig p_SecurityConfig) {
        m_SecurityConfig = p_SecurityConfig;
    }

    // **********************************************************************
    // ** PUBLIC AND PROTECTED METHODS
    // **********************************************************************

    /**
     * Decrypt an encrypted password using the private key from the Security Config.
     * @param p_EncryptedPassword The password to decrypt, as a Base64-encoded String.
     * @return The decrypted password.
     * @throws Exception If a cryptographic exception occurs.
     */
    public String decrypt(String p_EncryptedPassword) throws Exception {
        // Check the cache for the password.
        String res = m_Cache.get(p_EncryptedPassword);
        // A cache hit skips the cipher entirely, so a password already decrypted keeps its cached
        // value even if the configured private key changes later.
        if (res != null) {
            return res;
        }

        // Decrypt the password.
        Cipher cipher = Cipher.getInstance("RSA");
        // Each call builds its own Cipher, so concurrent callers share only the synchronized cache
        // map.
        cipher.init(Cipher.DECRYPT_MODE, m_SecurityConfig.getPrivateKey());

        // Input must be the Base64 text that encrypt returns; a null argument misses the cache and
        // then throws NullPointerException here.
        byte[] decoded = Base64.decodeBase64(p_EncryptedPassword.getBytes("US-ASCII"));
        // doFinal throws if the bytes were not encrypted with the matching public key, and nothing
        // is cached in that case.
        byte[] decrypted = cipher.doFinal(decoded);
        res = new String(decrypted, "UTF-8");

        // Cache and return the password.
        m_Cache.put(p_EncryptedPassword, res);
        return res;
    }

    /**
     * Encrypt a password using the public key from the Security Config.
     * @param p_Password The password to encrypt. Note that this is <em>NOT</em> Base64-encoded.
     * @return A Base64-encoded representation of the password.
     * @throws Exception If a cryptographic exception occurs.
     */
    public String encrypt(String p_Password) throws Exception {
        // Encrypt the password
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.ENCRYPT_MODE, m_SecurityConfig.getPublicKey());
        // RSA caps the plaintext just below the key size, so a long password's UTF-8 bytes make
        // doFinal throw.
        byte[] encrypted = cipher.doFinal(p_Password.getBytes("UTF-8"));
        byte[] encoded = Base64.encodeBase64(encrypted);

        // Base64 output is plain ASCII, so decoding it as US-ASCII loses nothing.
        return new String(encoded, "US-ASCII");
    }

}
