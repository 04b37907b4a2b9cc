/*
 * Replaces whatever logback configuration is active with a single console appender for tests.
 * initLogback resets the context and starts the encoder before the appender that uses it. It then
 * attaches that appender to the root logger at WARN.
 */
package com.castify.common.junit;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logging for test runs: WARN and above to the console, one line each.
 */
public final class TestLog
{
    private TestLog()
    {
    }

    public static void initLogback()
    {
        LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
        // reset detaches the appenders and levels set so far, so calling initLogback twice still
        // leaves one console appender.
        context.reset();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{HH:mm:ss.SSS} %-5level [%thread] %logger{20} - %msg%n");
        encoder.start();
        ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<ILoggingEvent>();
        appender.setContext(context);
        appender.setEncoder(encoder);
        appender.start();
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.WARN);
        root.addAppender(appender);
    }
}
