/*
 * Logging helpers over SLF4J. Three methods choose between a full stack trace and a short text.
 * The two redirects send System.out and System.err into loggers through a LoggerStream, which
 * buffers bytes until a newline and then logs the line as one event.
 */
package com.castify.common.slf4j;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a message with its exception: the full stack trace only when the logger has DEBUG on,
 * otherwise the exception's text after the message.
 */
public final class LogHelper
{
    private LogHelper()
    {
    }

    public static void info(Logger p_Log, String p_Message, Throwable p_Ex)
    {
        if(p_Log.isDebugEnabled()) p_Log.info(p_Message, p_Ex);
        else p_Log.info(p_Message + ": " + p_Ex);
    }

    public static void warn(Logger p_Log, String p_Message, Throwable p_Ex)
    {
        if(p_Log.isDebugEnabled()) p_Log.warn(p_Message, p_Ex);
        else p_Log.warn(p_Message + ": " + p_Ex);
    }

    public static void error(Logger p_Log, String p_Message, Throwable p_Ex)
    {
        if(p_Log.isDebugEnabled()) p_Log.error(p_Message, p_Ex);
        else p_Log.error(p_Message + ": " + p_Ex);
    }

    public static void redirectStdOut(String p_LoggerName)
    {
        // The PrintStream flushes automatically, but LoggerStream logs only on a newline. Text
        // printed without a trailing newline stays buffered until the next one arrives.
        System.setOut(new PrintStream(new LoggerStream(LoggerFactory.getLogger(p_LoggerName), false), true));
    }

    public static void redirectStdErr(String p_LoggerName)
    {
        System.setErr(new PrintStream(new LoggerStream(LoggerFactory.getLogger(p_LoggerName), true), true));
    }

    /** Collects bytes and logs each complete line: INFO for stdout, ERROR for stderr. */
    private static class LoggerStream extends ByteArrayOutputStream
    {
        private final Logger m_Log;
        private final boolean m_IsError;

        LoggerStream(Logger p_Log, boolean p_IsError)
        {
            m_Log = p_Log;
            m_IsError = p_IsError;
        }

        @Override
        public synchronized void write(int p_Byte)
        {
            if(p_Byte=='\n') flushLine();
            else super.write(p_Byte);
        }

        @Override
        public synchronized void write(byte[] p_Bytes, int p_Off, int p_Len)
        {
            // Each byte goes through write(int), so a newline inside the array ends a line at that
            // point. The lock is reentrant, so the nested call does not block.
            for(int i=p_Off; i<p_Off+p_Len; i++) write(p_Bytes[i]);
        }

        private void flushLine()
        {
            // A trailing carriage return is dropped, so "\r\n" endings log the same as "\n".
            // toString decodes the buffer with the platform default charset.
            String line = toString().replaceAll("\r$", "");
            reset();
            if(m_IsError) m_Log.error(line);
            else m_Log.info(line);
        }
    }
}
