/*
 * Start and destroy lifecycle contract for the poll scheduler.
 */
package com.solrafen.statscollector;

public interface PollScheduler
{
    void start();

    void destroy();
}
