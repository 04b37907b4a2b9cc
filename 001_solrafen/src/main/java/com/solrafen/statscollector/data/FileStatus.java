/*
 * Parses a file status case-insensitively, mapping null or unmatched text to UNKNOWN.
 */
package com.solrafen.statscollector.data;

public enum FileStatus {
    RUNNING,
    TO_BE_VALIDATED,
    VALIDATING,
    COMPLETED,
    ERROR,

    UNKNOWN;

    public static FileStatus getFileStatus(String p_Status) {
        if (p_Status == null) return FileStatus.UNKNOWN;
        try {
            return FileStatus.valueOf(p_Status.toUpperCase());
        }
        catch (IllegalArgumentException iae) {
        }

        return FileStatus.UNKNOWN;
    }

    /**
     * True for exactly two states, TO_BE_VALIDATED and VALIDATING; null or any other state gives
     * false.
     */
    public static boolean isInValidation(FileStatus p_Status) {
        return (p_Status == FileStatus.TO_BE_VALIDATED || p_Status == FileStatus.VALIDATING);
    }
}
