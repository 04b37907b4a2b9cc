/*
 * Checked exception thrown by the configuration API, with a message and optionally the underlying
 * cause.
 */
package com.solrafen.statscollector.api.model;

public class ApiException extends Exception {
  private static final long serialVersionUID = 1L;

  public ApiException(final String p_Message, final Throwable p_Cause) {
    super(p_Message, p_Cause);
  }

  public ApiException(final String p_Message) {
    super(p_Message);
  }
}
