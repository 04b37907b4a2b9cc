package com.valrinex.protect;

/**
 * Source of the token that unlocks a secret: the environment, a map, a file or a meta-data service.
 */
public abstract class TokenGetter {

  private final TokenType mType;

  TokenGetter(TokenType pType) {
    mType = pType;
  }

  /**
   * @return the kind of source
   */
  public TokenType getType() {
    return mType;
  }

  /**
   * @param pName name of the token
   * @return the token, or null when the source has none of that name
   * @throws ProtectException when the source cannot be read
   */
  abstract String getToken(String pName) throws ProtectException;
}
