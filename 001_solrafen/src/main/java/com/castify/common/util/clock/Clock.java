package com.castify.common.util.clock;

/**
 * Source of the current time, injected so that another clock can stand in for the system one.
 */
public interface Clock
{
    long currentTimeMillis();

    class Default implements Clock
    {
        @Override
        public long currentTimeMillis()
        {
            return System.currentTimeMillis();
        }
    }
}
