package com.castify.common.io;

import java.io.Closeable;
import java.io.IOException;

public final class IoHelper
{
    private IoHelper()
    {
    }

    /** Closes quietly; null is allowed. */
    public static void close(Closeable p_Closeable)
    {
        if(p_Closeable==null) return;
        try
        {
            p_Closeable.close();
        }
        catch(IOException ex)
        {
            // nothing left to do with a stream that cannot close
        }
    }
}
