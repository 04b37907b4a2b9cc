package com.valrinex.protect;

// --- Environment extractor

/**
 * Implementation to retrieve a token from the system environment variables
 */
public class TokenFromEnv extends TokenGetter {

  /** Constructor */
  public TokenFromEnv() {
    super(TokenType.ENV);
  }

  @Override
  String getToken(String pName) {
    // Returns null when the variable is unset.
    return System.getenv(pName);
  }

}
