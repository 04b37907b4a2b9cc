/*
 * Parses a checksum name case-insensitively: null gives NONE, and text matching no constant gives
 * UNKNOWN rather than an exception.
 */
package com.solrafen.statscollector.data;

public enum ChecksumType {
    NONE,
    SHA1,
    MD5,

    UNKNOWN; 

    public static ChecksumType getChecksumType(String p_Val) {
        if (p_Val == null) return ChecksumType.NONE;
        try {
            return ChecksumType.valueOf(p_Val.toUpperCase());
        }
        catch (IllegalArgumentException iae) {
        }

        return ChecksumType.UNKNOWN;
    }
}
