/*
 * Resolves a secret from a PKCS12 keystore that is read from a local file or fetched over HTTPS.
 * The keystore location comes from SrUtils.getParentPath of the URI path, and the entry alias
 * comes from SrUtils.getName of the same path. The token from the base class opens both the store
 * and the key.
 */
package com.valrinex.protect;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.SecretKey;

public class ByKeystore extends AsResolver {
  public static final String DEFAULT_TOKEN_NAME = "KEYSTORE_PASS";

  private static final String KEYSTORE_HOST_TOKEN = "KEYSTORE_HOST_TOKEN";
  private static final String DEFAULT_KEYSTORE_LOCATION_PROP =
      "com.valrinex.protect.key-store.path";
  /**
   * Read once when the class loads, so a later change to the system property has no effect.
   */
  private static final String DEFAULT_KEYSTORE_LOCATION = System.getProperty(
      DEFAULT_KEYSTORE_LOCATION_PROP, SrUtils.DEFAULT_KEYSTORE_LOCATION_PATH);
  private static final int KEYSTORE_CONNECT_TIMEOUT = 10000;
  private static final int KEYSTORE_READ_TIMEOUT = 10000;

  private final URI mKeystoreUri;

  ByKeystore(String pTokenName, TokenGetter pTokenGetter, URI pKeystoreUri) {
    super(ProtectType.KEY_STORE, pTokenName, pTokenGetter);
    if (pKeystoreUri == null) {
      throw new IllegalArgumentException("Null keystore URI not allowed.");
    }
    mKeystoreUri = pKeystoreUri;
  }

  @Override
  protected String getDefaultTokenName() {
    return DEFAULT_TOKEN_NAME;
  }

  private InputStream getKeyStoreIs() throws IOException, ProtectException {
    final String ksPath = SrUtils.getParentPath(mKeystoreUri.getPath());
    // With no host in the URI the keystore is a local file; when SrUtils.getParentPath gives null
    // the configured default location is used instead.
    if (mKeystoreUri.getHost() == null) {
      return new FileInputStream(ksPath == null ? DEFAULT_KEYSTORE_LOCATION : ksPath);
    }
    // getPort() is -1 when the URI has no port, and URL then uses the https default port.
    final URL url = new URL("https", mKeystoreUri.getHost(), mKeystoreUri.getPort(), ksPath);
    final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    // The token getter is non-null here, because this class only uses the constructor that rejects
    // a null getter. The host token is sent unchanged as the Basic credential.
    final String hostToken = getTokenGetter().getToken(KEYSTORE_HOST_TOKEN);
    if (hostToken != null && hostToken.length() > 0) {
      conn.setRequestProperty("Authorization", "Basic " + hostToken);
    }
    conn.setConnectTimeout(KEYSTORE_CONNECT_TIMEOUT);
    conn.setReadTimeout(KEYSTORE_READ_TIMEOUT);
    conn.setDoOutput(true);
    conn.connect();
    return conn.getInputStream();
  }

  @Override
  protected char[] doResolve(String pToken) throws IOException, GeneralSecurityException {
    final String alias = SrUtils.getName(mKeystoreUri.getPath());
    final KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream is = getKeyStoreIs()) {
      // A null token throws NullPointerException here, and getSecret reports it as
      // RESOLVER_FAILED.
      ks.load(is, pToken.toCharArray());
    }
    // The key password is the same token as the store password, and the cast requires a secret-key
    // entry.
    final SecretKey passwordKey =
        (SecretKey) ks.getKey(alias, pToken.toCharArray());
    // The key bytes become text through the platform default charset.
    return new String(passwordKey.getEncoded()).toCharArray();
  }
}
