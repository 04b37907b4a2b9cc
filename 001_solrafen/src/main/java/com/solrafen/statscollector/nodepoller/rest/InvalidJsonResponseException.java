/*
 * Checked exception carrying an iteration token and a cause; the token appears in the message and
 * can also be read back through getIterationToken.
 */
package com.solrafen.statscollector.nodepoller.rest;

public class InvalidJsonResponseException extends Exception {

    private static final long serialVersionUID = 1L;
    private final String m_IterationToken;

    public InvalidJsonResponseException(String p_IterationToken, Throwable p_Cause) {
        super("extracted iteration token [" + p_IterationToken + "]", p_Cause);
        m_IterationToken = p_IterationToken;
    }
    
    public String getIterationToken() {
        return m_IterationToken;
    }
}
