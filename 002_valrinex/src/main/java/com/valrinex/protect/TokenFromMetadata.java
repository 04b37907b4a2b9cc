package com.valrinex.protect;

/**
 * Base class to retrieve a token from a metadata service.
 */

public abstract class TokenFromMetadata extends TokenGetter {

  /**
   * Constructor
   */
  public TokenFromMetadata() {
    // Subclasses inherit the META_DATA type. SecretFactory does not build getters of this type.
    super(TokenType.META_DATA);
  }

}
