/*
 * Reads one field of a Vault secret, using the client configured from the resolver's URI. The
 * server address uses the URI host and port, with https unless the query has protocol=http. The
 * secret path is the URI path with any "/v1" prefix removed, then passed through
 * SrUtils.getParentPath. The field name is SrUtils.getName of the full URI path.
 */
package com.valrinex.protect;

import com.bettercloud.vault.Vault;
import com.bettercloud.vault.VaultConfig;
import com.bettercloud.vault.VaultException;
import com.bettercloud.vault.response.LogicalResponse;

import java.net.URI;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByVault extends AsResolver {

  private static final Logger LOG = LoggerFactory.getLogger(ByVault.class);

  public static final String DEFAULT_TOKEN_NAME = "VAULT_TOKEN";

  private static final String VAULT_V1 = "/v1/";
  private static final int VAULT_MAX_RETRIES = 5;
  /**
   * Delay between Vault retries, in milliseconds, as the client's withRetries expects.
   */
  private static final int VAULT_DELAY_BETWEEN_RETRIES = 500;

  private final URI mVaultUri;
  /**
   * Only ever switched from true to false, so once protocol=http has been seen, later lookups also
   * use http.
   */
  private boolean mHttps = true;

  ByVault(String pTokenName, TokenGetter pTokenGetter, URI pVaultUri) {
    super(ProtectType.VAULT, pTokenName, pTokenGetter);
    if (pVaultUri == null) {
      throw new IllegalArgumentException("Null vault URI not allowed.");
    }
    mVaultUri = pVaultUri;
  }

  @Override
  protected String getDefaultTokenName() {
    return DEFAULT_TOKEN_NAME;
  }

  void setHttps(boolean pValue) {
    mHttps = pValue;
  }

  private String getVaultServerAddress() {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Vault address from [" + mVaultUri + "]");
    }
    Properties query = null;
    try {
      query = SecretFactory.parseRawQuery(mVaultUri.getRawQuery());
    } catch (final Exception ex) {
      final String err = "Could not parse query in [" + mVaultUri + "]: " + ex;
      LOG.warn(err);
      if (LOG.isDebugEnabled()) {
        LOG.debug("Stack trace for " + err, ex);
      }
    }
    if (query != null) {
      final Object protocol = query.getProperty("protocol");
      if ("http".equals(protocol)) {
        setHttps(false);
      }
    }
    final StringBuilder sb = new StringBuilder(mHttps ? "https" : "http");
    sb.append("://").append(mVaultUri.getHost());
    // getPort() is -1 when the URI has no port, so nothing is appended and the client's default
    // applies.
    if (mVaultUri.getPort() > 0) {
      sb.append(":").append(mVaultUri.getPort());
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("Using vault address [" + sb.toString() + "]");
    }
    return sb.toString();
  }

  private String getVaultPath() {
    String result = mVaultUri.getPath();
    if (result.startsWith(VAULT_V1)) {
      // For "/v1/secret/app/pw", substring(3) gives "/secret/app/pw" and keeps the leading slash.
      result = result.substring(VAULT_V1.length() - 1);
    }
    result = SrUtils.getParentPath(result, false);
    if (LOG.isTraceEnabled()) {
      LOG.trace("Using vault path [" + result + "]");
    }
    return result;
  }

  private VaultConfig createVaultConfig(String pToken) throws VaultException {
    return new VaultConfig().address(getVaultServerAddress()).token(pToken).build();
  }

  @Override
  protected char[] doResolve(String pToken) throws VaultException {
    final VaultConfig config = createVaultConfig(pToken);
    final Vault vault = new Vault(config);
    final LogicalResponse response =
        vault.withRetries(VAULT_MAX_RETRIES, VAULT_DELAY_BETWEEN_RETRIES).logical()
            .read(getVaultPath());
    final String alias = SrUtils.getName(mVaultUri.getPath());
    // A field missing from the response yields null and then a NullPointerException, which
    // getSecret reports as RESOLVER_FAILED.
    return response.getData().get(alias).toCharArray();
  }
}
