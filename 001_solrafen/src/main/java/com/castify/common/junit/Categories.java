package com.castify.common.junit;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runners for the project's JUnit 4 test classes.
 */
public final class Categories
{
    private Categories()
    {
    }

    /** The default class runner: runs every test method of the class. */
    public static class Runner extends BlockJUnit4ClassRunner
    {
        public Runner(Class<?> p_TestClass) throws InitializationError
        {
            super(p_TestClass);
        }
    }
}
