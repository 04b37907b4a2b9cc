package com.valrinex.protect.log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A simple HTTP response sanitizer that looks for JSON attributes that have secrets in the value and replaces the
 * JSON value with 'xxxxx'.
 */
@SuppressWarnings("WeakerAccess")
public class LogSanitizer {
    /**
     * Replacement text written in place of a sensitive value.
     */
    public static final String NO_PASSWORD = "xxxxx";
    /**
     * The JSON key names that can contain sensitive data.
     */
    private static final String[] DEFAULT_KEYS = {
        "ssl_private_key",
        "ssl_certificate",
        "password",
        "secret_access_key",
        "private_key",
        "client_secret",
        "access_token",
        "refresh_token",
        "api_key",
        "key_secret",
        "key",
        "shared_access_signature",
        "private_key",
        "secret"
    };
    /**
     * Built with the no-arg constructor, so this instance never masks values; it only reports the
     * body length.
     */
    public static final LogSanitizer DEFAULT = new LogSanitizer();
    private final ThreadLocal<Matcher[]> m_Matchers;
    private final boolean m_StripBody;

    /**
     * Create a sanitizer that only reports the body length.
     */
    LogSanitizer() {
        this(true);
    }

    /**
     * Create a sanitizer.
     *
     * @param p_StripBody  `true` causes the body to be reduced to the body length in plain text
     */
    LogSanitizer(boolean p_StripBody) {
        m_Matchers = new ThreadLocal<Matcher[]>() {
            @Override
            protected Matcher[] initialValue() {
                // One matcher per key, in key order. The pattern puts a double quote right before
                // the key, so "key" does not match inside "api_key".
                Matcher[] matchers = new Matcher[DEFAULT_KEYS.length];
                for (int i = 0; i < DEFAULT_KEYS.length; i++) {
                    // create a pattern that looks like [("key_name"\h*:\h*)(".*?")]
                    String regex = "(\\\"" + LogSanitizer.DEFAULT_KEYS[i] + "\\\"\\h*:\\h*)(\\\".*?\\\")";
                    // matchers are not thread safe, so each thread keeps its own set
                    matchers[i] = Pattern.compile(regex, Pattern.DOTALL | Pattern.MULTILINE).matcher("x");
                }
                return matchers;
            }
        };
        m_StripBody = p_StripBody;
    }

    /**
     * Scrub the response for known key names.
     *
     * @param p_Value the value to sanitize needs to be JSON to sanitize
     * @return the (potentially) sanitized response
     */
    public final String sanitize(String p_Value) {
        // if the response is already null we don't have to do this clean up.
        if (p_Value == null) return "";
        // Example: the body {"a":1} gives "Body-length [7]".
        if (m_StripBody) return "Body-length [" + p_Value.length() + "]";
        // for each JSON attribute name that contains a pwd/secret, replace the value with the pwd replacement text
        for (Matcher m : m_Matchers.get()) {
            m.reset(p_Value);
            // Every occurrence of the key is masked. Only a double-quoted value is masked, and \h
            // allows spaces or tabs, not line breaks, around the colon.
            p_Value = m.replaceAll("$1\"" + NO_PASSWORD + "\"");
        }
        return p_Value;
    }
}
