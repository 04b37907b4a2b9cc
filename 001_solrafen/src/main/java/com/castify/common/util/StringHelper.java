package com.castify.common.util;

public final class StringHelper
{
    private StringHelper()
    {
    }

    /** Replaces every occurrence of the text as it is, no regular expression. */
    public static String replaceAll(String p_Text, String p_Search, String p_Replacement)
    {
        return p_Text.replace(p_Search, p_Replacement);
    }
}
