package com.castify.common.util;

public final class ClassHelper
{
    private ClassHelper()
    {
    }

    /** The name without the package; a nested class keeps its outer class, e.g. "Outer$Inner". */
    public static String getShortClassName(Class<?> p_Class)
    {
        String name = p_Class.getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static String getPackageName(Class<?> p_Class)
    {
        return p_Class.getPackageName();
    }
}
