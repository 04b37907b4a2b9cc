/*
 * Returns the stored value as characters. It has no token getter, so the null token passed to
 * doResolve is ignored.
 */
package com.valrinex.protect;

public class ClearText extends AsResolver {
  private final String mValue;

  ClearText(String pValue) {
    super(ProtectType.NONE);
    mValue = pValue;
  }

  @Override
  protected String getDefaultTokenName() {
    return null;
  }

  @Override
  protected char[] doResolve(String pToken) {
    return mValue.toCharArray();
  }
}
