package com.castify.common.util;

import java.util.Arrays;

public final class ArraysHelper
{
    private ArraysHelper()
    {
    }

    /** A copy of the elements, of the same array type as the argument. */
    public static Object[] toArray(Object[] p_Elements)
    {
        return p_Elements.clone();
    }

    /** p_A followed by p_B, of p_A's array type. */
    public static Object[] add(Object[] p_A, Object[] p_B)
    {
        Object[] result = Arrays.copyOf(p_A, p_A.length + p_B.length);
        System.arraycopy(p_B, 0, result, p_A.length, p_B.length);
        return result;
    }
}
