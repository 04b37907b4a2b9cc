package com.valrinex.protect;

/** Limited set of token types */
public enum TokenType {
  /** Environment variable */
  ENV("env"),
  /** Fixed token map */
  MAP("map"),
  /** Meta data service */
  META_DATA("meta-data"),
  /** File */
  FILE("file"),
  /** Remote server */
  URL("https");

  private String mType;

  TokenType(String pType) {
    mType = pType;
  }

  /**
   * @return Token Type
   */
  public String getType() {
    return mType;
  }

  /**
   * Create token type from string, matched by prefix of the type name.
   * @param pType Token type string
   * @return TokenType
   */
  static TokenType fromString(String pType) {
    // An absent toktype defaults to ENV.
    if (pType == null) {
      return ENV; // default
    }
    // Matching is by case-sensitive prefix in declaration order, and '_' also counts as '-'. For
    // example "meta_data" gives META_DATA and "environment" gives ENV.
    for (TokenType tt : TokenType.values()) {
      if (pType.startsWith(tt.getType()) || pType.replace('_', '-').startsWith(tt.getType())) {
        return tt;
      }
    }
    throw new IllegalArgumentException("Not a valid token type [" + pType + "]");
  }
}
