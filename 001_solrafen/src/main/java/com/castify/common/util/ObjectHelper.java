/*
 * Null-aware helpers: equals treats two nulls as equal, and firstNonNull returns null when the
 * array is empty or every element is null.
 */
package com.castify.common.util;

public final class ObjectHelper
{
    private ObjectHelper()
    {
    }

    public static boolean equals(Object p_A, Object p_B)
    {
        return p_A == null ? p_B == null : p_A.equals(p_B);
    }

    public static Object firstNonNull(Object[] p_Values)
    {
        for(Object value : p_Values)
        {
            if(value != null) return value;
        }
        return null;
    }
}
