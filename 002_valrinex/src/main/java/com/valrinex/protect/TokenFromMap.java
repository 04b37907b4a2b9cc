package com.valrinex.protect;

import java.util.Map;

/**
 * Implementation to retrieve a token from a given map; a null map holds no token.
 */
public class TokenFromMap extends TokenGetter {

  private final Map<String, String> mMap;

  /**
   * @param pMap tokens by name, or null
   */
  public TokenFromMap(Map<String, String> pMap) {
    super(TokenType.MAP);
    mMap = pMap;
  }

  @Override
  String getToken(String pName) {
    return mMap == null ? null : mMap.get(pName);
  }
}
