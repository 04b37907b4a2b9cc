/*
 * Maps a cipher name to a constant case-insensitively, so "aes256gcm" gives AES256GCM; both null
 * and unmatched text give UNKNOWN, never an exception.
 */
package com.solrafen.statscollector.data;

public enum Cipher {
    NONE,
    AES128,
    AES192,
    AES256,

    AES128CFB,
    AES192CFB,
    AES256CFB,

    AES128GCM,
    AES192GCM,
    AES256GCM,

    UNKNOWN;

    public static Cipher getCipher(String p_Cipher) {
        if (p_Cipher == null) return UNKNOWN;
        try {
            return Cipher.valueOf(p_Cipher.toUpperCase());
        }
        catch (IllegalArgumentException iae) {
        }

        return Cipher.UNKNOWN;
    }
}
