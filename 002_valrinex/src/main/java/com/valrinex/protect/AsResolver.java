package com.valrinex.protect;

/**
 * An abstract implementation of {@link SecretResolver}. Contains helper to resolve the token from
 * the {@link TokenGetter}.
 */
public abstract class AsResolver implements SecretResolver {

  private final ProtectType mResolverType;
  private final String mTokenName;
  private final TokenGetter mTokenGetter;

  /**
   * For resolvers that need no token: with no token getter, getSecret always passes a null token
   * to doResolve.
   */
  AsResolver(ProtectType pResolverType) {
    mResolverType = pResolverType;
    mTokenName = null;
    mTokenGetter = null;
  }

  AsResolver(ProtectType pResolverType, String pTokenName, TokenGetter pTokenGetter) {
    mResolverType = pResolverType;
    // A resolver built with a token name must have a getter to read that token from.
    if (pTokenGetter == null) {
      throw new IllegalArgumentException("Token getter must not be null");
    }
    mTokenName = pTokenName;
    mTokenGetter = pTokenGetter;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((mResolverType == null) ? 0 : mResolverType.hashCode());
    result = prime * result + ((mTokenGetter == null) ? 0 : mTokenGetter.hashCode());
    result = prime * result + ((mTokenName == null) ? 0 : mTokenName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    AsResolver other = (AsResolver) obj;
    if (mResolverType != other.mResolverType) {
      return false;
    }
    if (mTokenGetter == null) {
      if (other.mTokenGetter != null) {
        return false;
      }
    } else if (!mTokenGetter.equals(other.mTokenGetter)) {
      return false;
    }
    if (mTokenName == null) {
      if (other.mTokenName != null) {
        return false;
      }
    } else if (!mTokenName.equals(other.mTokenName)) {
      return false;
    }
    return true;
  }

  @Override
  public ProtectType getProtectType() {
    return mResolverType;
  }

  protected TokenGetter getTokenGetter() {
    return mTokenGetter;
  }

  protected abstract String getDefaultTokenName();

  /**
   * @return the name of the token that will be retrieved from the token getter when
   *     resolving the secret. If not specified, default to the default token name of the given
   *     resolver.
   */
  @Override
  public final String getTokenName() {
    // A null name falls back to the subclass default, but equals and hashCode compare the stored
    // name. So a resolver given the default name explicitly is not equal to one given null.
    return mTokenName != null ? mTokenName : getDefaultTokenName();
  }

  /**
   * To be implemented by sub-classes.
   *
   * @param pToken the token acquired from the token getter, may be null
   * @return the secret
   */
  protected abstract char[] doResolve(String pToken) throws Exception;

  /**
   * Calls the abstract doResolve method after having acquired the token from the token getter.
   */
  @Override
  public final char[] getSecret() throws ProtectException {
    // The token is read before the try, so a failure in the getter propagates as is and is not
    // wrapped as RESOLVER_FAILED.
    String token = null;
    if (mTokenGetter != null) {
      token = mTokenGetter.getToken(getTokenName());
    }
    try {
      return doResolve(token);
    } catch (ProtectException e) {
      throw e;
    } catch (Throwable t) {
      throw new ProtectException(
          ProtectException.Hint.RESOLVER_FAILED, "Resolver failed: " + t, t);
    }
  }

  @Override
  public String toString() {
    return "Secret resolver " + "[" + getClass().getSimpleName() + "], "
        + "type [" + getProtectType() + "]";
  }
}
