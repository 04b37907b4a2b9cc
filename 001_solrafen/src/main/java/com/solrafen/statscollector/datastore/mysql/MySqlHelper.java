/*
 * Builds MySQL DATE_SUB and DATE_ADD expression strings by plain concatenation, and lets
 * duplicate-key errors pass silently. The millisecond and DurationSpec overloads funnel into the
 * microsecond forms. A zero or null amount returns the scalar unchanged, so no INTERVAL is
 * emitted.
 */
package com.solrafen.statscollector.datastore.mysql;

import com.castify.common.datatype.DurationSpec;

import java.sql.SQLException;

public class MySqlHelper
{
    //
    // Static Methods
    //

    public static void filterDuplicateKeyError(SQLException p_Ex)
        throws SQLException
    {
        // MySQL 1062 is the duplicate-key error; it returns quietly, so a caller can treat a
        // repeated insert as done, and any other error is rethrown unchanged.
        if (p_Ex.getErrorCode() != 1062)
            throw p_Ex;
    }

    public static String dateSub(String p_Scalar, String p_Interval, String p_Unit)
    {
        // Arguments are inserted verbatim and must already be valid SQL; for example, ("now()",
        // "5", "SECOND") gives DATE_SUB(now(),INTERVAL 5 SECOND).
        return "DATE_SUB("+p_Scalar+",INTERVAL "+p_Interval+" "+p_Unit+")";
    }

    public static String dateSubMicros(String p_Scalar, String p_Micros)
    {
        return dateSub(p_Scalar, p_Micros, "MICROSECOND");
    }

    /**
     * For example, 1500 ms becomes "1500000", which gives DATE_SUB(x,INTERVAL 1500000
     * MICROSECOND).
     */
    public static String dateSub(String p_Scalar, long p_Millis)
    {
        if (p_Millis == 0)
            return p_Scalar;

        // Millis are expressed as micros by appending three zeros
        return dateSubMicros(p_Scalar, p_Millis+"000");
    }

    /**
     * A null duration means no offset at all.
     */
    public static String dateSub(String p_Scalar, DurationSpec p_Duration)
    {
        if (p_Duration == null)
            return p_Scalar;

        return dateSub(p_Scalar, p_Duration.getMillis());
    }

    public static String dateAdd(String p_Scalar, String p_Interval, String p_Unit)
    {
        return "DATE_ADD("+p_Scalar+",INTERVAL "+p_Interval+" "+p_Unit+")";
    }

    public static String dateAddMicros(String p_Scalar, String p_Micros)
    {
        return dateAdd(p_Scalar, p_Micros, "MICROSECOND");
    }

    public static String dateAdd(String p_Scalar, long p_Millis)
    {
        if (p_Millis == 0)
            return p_Scalar;

        // Millis are expressed as micros by appending three zeros
        return dateAddMicros(p_Scalar, p_Millis+"000");
    }

    public static String dateAdd(String p_Scalar, DurationSpec p_Duration)
    {
        if (p_Duration == null)
            return p_Scalar;

        return dateAdd(p_Scalar, p_Duration.getMillis());
    }

}
