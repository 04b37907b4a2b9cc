/*
 * Turns a status string into a session status regardless of letter case; null, or any text that
 * matches no constant, gives UNKNOWN instead of an exception.
 */
package com.solrafen.statscollector.data;

public enum SessionStatus {
    RUNNING,
    PAUSED,
    COMPLETED,
    CANCELLED,
    ERROR,
    WILLRETRY,
    ORPHANED,
    UNKNOWN,
    VALIDATING;

    public static SessionStatus getSessionStatus(String p_Status) {
        if (p_Status == null) {
            return SessionStatus.UNKNOWN;
        }
        try {
            return SessionStatus.valueOf(p_Status.toUpperCase());
        } catch (IllegalArgumentException iae) {
            return SessionStatus.UNKNOWN;
        }
    }
}
