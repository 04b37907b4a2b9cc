/*
 * Turns a transport name into a constant regardless of letter case; null, or any unmatched name,
 * gives UNKNOWN instead of an exception.
 */
package com.solrafen.statscollector.data;

public enum Transport {
    FASP2,
    HTTP,
    UNKNOWN;

    public static Transport getTransport(final String p_Transport) {
        if (p_Transport == null) {
            return Transport.UNKNOWN;
        }
        try {
            return Transport.valueOf(p_Transport.toUpperCase());
        } catch (IllegalArgumentException iae) {
            return Transport.UNKNOWN;
        }
    }
}
