package com.valrinex.protect;

/**
 * Interface for Resolving a secret
 *
 */
public interface SecretResolver {

  /** Get the protection type that needs to be handled
   * @return Protection type
   */
  ProtectType getProtectType();

  /** Get the token name used to resolve the secret
   * @return Token name
   */
  String getTokenName();

  /** Get the secret
   * @return Secret
   * @throws ProtectException
   */
  char[] getSecret() 	throws ProtectException;

}
