package com.valrinex.protect;

import java.security.GeneralSecurityException;

public class ProtectException extends GeneralSecurityException {
  /**
   * Hints that can be provided with the relevant exceptions
   */
  public static enum Hint {
    /**
     * Missing resolver
     */
    NO_RESOLVER,

    /**
     * invalid resolver
     */
    INVALID_RESOLVER,

    /**
     * token access problem
     */
    TOKEN_ACCESS,

    /**
     * Resolver problem
     */
    RESOLVER_FAILED
  }

  private final Hint mHint;

  ProtectException(Hint pHint, String pMessage, Throwable pCause) {
    super(pMessage, pCause);
    // A hint is required. A null hint throws IllegalArgumentException instead of building the
    // exception.
    if (pHint == null) {
      throw new IllegalArgumentException("Null hint to allowed for: " + pCause);
    }
    mHint = pHint;
  }

  ProtectException(Hint pHint, String pMessage) {
    this(pHint, pMessage, null);
  }

  /**
   * @return The Hint that can be provided with the exception
   */
  public Hint getHint() {
    return mHint;
  }

  @Override
  public String getMessage() {
    // The hint prefixes every message, e.g. "[RESOLVER_FAILED] Resolver failed: ...".
    return "[" + mHint + "] " + super.getMessage();
  }
}
