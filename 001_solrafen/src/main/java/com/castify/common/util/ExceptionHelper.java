package com.castify.common.util;

public final class ExceptionHelper
{
    private ExceptionHelper()
    {
    }

    /** The exception and its causes on one line, e.g. "A: x <- B: y". */
    public static String toString(Throwable p_Ex)
    {
        StringBuilder sb = new StringBuilder();
        for(Throwable t = p_Ex; t != null; t = t.getCause() == t ? null : t.getCause())
        {
            if(sb.length() > 0) sb.append(" <- ");
            sb.append(t);
        }
        return sb.toString();
    }
}
