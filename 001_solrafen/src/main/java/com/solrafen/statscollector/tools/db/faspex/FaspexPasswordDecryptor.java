package com.solrafen.statscollector.tools.db.faspex;

import com.google.inject.Inject;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class FaspexPasswordDecryptor {

    private static final String CIPHER_ALGO = "AES";
    private final FaspexSecret m_Secret;

    @Inject
    public FaspexPasswordDecryptor(FaspexSecret p_Secret) {
        m_Secret = p_Secret;
    }

    /**
     * Synchronized, and reads the secret again on every call, so a changed secret source takes
     * effect without building a new instance.
     */
    public synchronized String decrypt(String p_Password, String p_Salt) throws Exception {
        // obtain the secret from the configured source
        String secret = m_Secret.getSecret();
        // A null secret fails here; a secret under 16 characters fails in substring just below.
        if (secret == null) {
            throw new IllegalArgumentException("Secret is null!");
        }

        // key built from the first 16 characters of the secret
        SecretKey secretKey = new SecretKeySpec(secret.substring(0, 16).getBytes("ASCII"), CIPHER_ALGO);

        // Initialization Vector is always all zeros
        Cipher cipher = Cipher.getInstance(CIPHER_ALGO + "/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));

        // decrypting
        byte[] enc = org.apache.commons.codec.binary.Base64.decodeBase64(p_Password.getBytes("ASCII"));
        // With NoPadding the decoded input must be a whole number of 16-byte blocks, or doFinal
        // throws.
        byte[] dec = cipher.doFinal(enc);
        String passAndSalt = new String(dec, "UTF-8");

        // stripping the decrypted value and salt, the result is the user password
        int idx = passAndSalt.lastIndexOf(p_Salt);
        // Rejects both a missing salt (-1) and a salt at index 0, which would leave an empty
        // password.
        if (idx <= 0) {
            throw new IllegalArgumentException("Password or salt invalid");
        }

        // Drops the last occurrence of the salt and anything after it.
        return passAndSalt.substring(0, idx);
    }

}
