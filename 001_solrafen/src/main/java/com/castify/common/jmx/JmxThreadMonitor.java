/*
 * Builds text thread dumps from the JVM's ThreadMXBean. dumpThreadInfo asks for every live thread,
 * with locked monitors and synchronizers, and passes each ThreadInfo to appendThreadInfo. That
 * method writes a header line with name, id, state and lock details, then every stack frame, and
 * DeadlockWatchdog in this package reuses it.
 */
package com.castify.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public final class JmxThreadMonitor
{
    private JmxThreadMonitor()
    {
    }

    /** Appends a dump of every live thread, with its locks and stack. */
    public static StringBuilder dumpThreadInfo(StringBuilder p_Sb)
    {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        p_Sb.append("Thread dump:\n");
        for(ThreadInfo info : mx.dumpAllThreads(true, true))
        {
            appendThreadInfo(p_Sb, info);
        }
        return p_Sb;
    }

    /** Prints the dump to standard output. */
    public static void dumpThreadInfo()
    {
        System.out.println(dumpThreadInfo(new StringBuilder()));
    }

    /** Like ThreadInfo.toString, but with the whole stack. */
    static void appendThreadInfo(StringBuilder p_Sb, ThreadInfo p_Info)
    {
        p_Sb.append('"').append(p_Info.getThreadName()).append("\" Id=").append(p_Info.getThreadId()).append(' ').append(p_Info.getThreadState());
        // The lock and owner parts appear only while the thread is blocked or waiting; a running
        // thread gets just its name, id and state.
        if(p_Info.getLockName() != null) p_Sb.append(" on ").append(p_Info.getLockName());
        if(p_Info.getLockOwnerName() != null) p_Sb.append(" owned by \"").append(p_Info.getLockOwnerName()).append("\" Id=").append(p_Info.getLockOwnerId());
        p_Sb.append('\n');
        for(StackTraceElement e : p_Info.getStackTrace())
        {
            // Each frame's toString gives the class, method, file and line, as in a standard dump.
            p_Sb.append("\tat ").append(e).append('\n');
        }
        p_Sb.append('\n');
    }
}
