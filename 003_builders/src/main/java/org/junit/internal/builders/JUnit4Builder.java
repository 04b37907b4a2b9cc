package org.junit.internal.builders;

import com.castify.common.junit.Categories;
import com.castify.common.junit.TestLog;

import org.junit.runners.model.RunnerBuilder;

public class JUnit4Builder extends RunnerBuilder {
    // Set up logging once, before any runner is built.
    static {
        TestLog.initLogback();
    }

    @Override
    public Categories.Runner runnerForClass(Class<?> testClass) throws Throwable {
        // Never returns null, so every class passed here gets a Categories.Runner.
        return new Categories.Runner(testClass);
    }
}
