/*
 * Turns a resolver URI string into a SecretResolver. The scheme picks the resolver kind through
 * ProtectType, and the query fields toktype and tokname choose how and under which name the token
 * is fetched. createResolver normalizes the string and parses the raw query with parseRawQuery. It
 * then builds a TokenGetter and hands it to one of the createBy* methods, which each rebuild the
 * URI their own way. Strings whose scheme is not mapped come back unchanged inside a ClearText.
 */
package com.valrinex.protect;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Object creation convenience functions
 */
public class SecretFactory {

  /** Field name in URI query for secret name */
  public static final String TOKEN_NAME = "tokname";

  /** Field name in URI query for token type */
  public static final String TOKEN_TYPE = "toktype";

  /** Character separating name and value pairs in the URI query */
  private static final char QUERY_SEPARATOR = '&';
  private static void notNull(URI pUri) {
    if (pUri == null) throw new IllegalArgumentException("URI must not be null");
  }

  /**
   * Percent-encodes s as UTF-8. URLEncoder writes a space as '+' and leaves '*' alone, so both are
   * rewritten; a literal '+' in s is already '%2B' and is not touched. For example 'a b/c*'
   * becomes 'a%20b%2Fc%2A', or 'a%20b/c%2A' when pEncodeSlash is false.
   */
  static String encode(String s, boolean pEncodeSlash) {
    try {
      String result = URLEncoder.encode(s, "UTF-8")
              .replace("+", "%20")
              .replace("*", "%2A");
      if (!pEncodeSlash) result = result.replace("%2F", "/");
      return result;
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
  }

  private static String encode(String s) {
    return encode(s, true);
  }

  /**
   * Convert properties to a uri query string.
   * @param pValues Query key-value pairs
   * @return Query string
   */
  static String toQueryString(Properties pValues) {
    // Null or empty input gives an empty string with no '?'. Otherwise the first pair gets '?' and
    // later ones '&', with keys and values fully encoded, so {tokname=a b} gives '?tokname=a%20b'.
    // propertyNames also yields keys from the defaults.
    if (pValues == null) return "";
    StringBuffer result = new StringBuffer();
    int count = 0;
    for (Enumeration<?> en = pValues.propertyNames(); en.hasMoreElements();) {
      String k = (String) en.nextElement();
      if (++count == 1) {
        result.append('?');
      } else {
        result.append(QUERY_SEPARATOR);
      }
      result.append(encode(k) + "=" + encode(pValues.getProperty(k)));
    }
    return result.toString();
  }

  private static String decode(String pValue) {
    try {
      return URLDecoder.decode(pValue, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new Error(e); // can't ever happen
    }
  }

  static Properties parseQueryString(String pQuery, char pSeparator, boolean pDecode) throws ProtectException {
    // Null, empty, or a lone '?' or '&' yields empty Properties, and one leading '?' or '&' is
    // dropped. For example '?toktype=env&tokname=A' gives {toktype=env, tokname=A}.
    if (pQuery == null || pQuery.length() == 0) return new Properties();
    if (pQuery.charAt(0) == QUERY_SEPARATOR || pQuery.charAt(0) == '?') {
      pQuery = pQuery.substring(1);
      if (pQuery.length() == 0) return new Properties();
    }
    try {
      Properties props = new Properties();
      String[] kvs = pQuery.split(Pattern.quote(String.valueOf(pSeparator)));
      for (int i = 0; i < kvs.length; i++) {
        // Only the text between the first and second '=' becomes the value, and a pair without '='
        // gets an empty value. A repeated key keeps its last value, and split drops trailing empty
        // pieces, so 'a=1&' gives one pair.
        String[] kv = kvs[i].split(Pattern.quote("="));
        String val = kv.length > 1 ? kv[1] : "";
        if (pDecode) {
          props.put(decode(kv[0]), decode(val));
        } else {
          props.put(kv[0], val);
        }
      }
      return props;
    } catch (RuntimeException ex) {
      // A runtime failure, such as a malformed '%' escape rejected by URLDecoder, is reported as
      // an INVALID_RESOLVER ProtectException.
      throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Invalid query: " + pQuery, ex);
    }
  }

  static Properties parseRawQuery(String pQuery) throws ProtectException {
    return parseQueryString(pQuery, QUERY_SEPARATOR, true);
  }

  private SecretFactory() {
  }

  static ByAsProtect createByAsProtect(String pTokenName, TokenGetter pGetter, Properties pProps, URI pUri) {
    notNull(pUri);
    // The binary path comes from the query properties and is null when the query does not set it.
    return new ByAsProtect(pTokenName, pGetter, pUri, pProps.getProperty(ByAsProtect.ASUNPROTECT_BINARY_PATH_PROP));
  }

  static ByKeystore createByKeystore(String pTokenName, TokenGetter pGetter, Properties pProps, URI pUri) throws ProtectException {
    notNull(pUri);
    // normalize uri
    String scheme = pUri.getHost() != null ? "https" : "file";
    URI uri = null;
    try {
      uri = new URI(scheme, null, pUri.getHost(), pUri.getPort(), pUri.getPath(), null, null);
    } catch(Exception e){
      throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Can't create keystore resolver with [" + pUri + "]");
    }
    return new ByKeystore(pTokenName, pGetter, uri);
  }

  static ByVault createByVault(String pTokenName, TokenGetter pGetter, Properties pProps, URI pUri) throws ProtectException {
    notNull(pUri);
    URI uri = null;
    // Rebuilds the URI with the user info left out; scheme, host, port, path, query and fragment
    // are kept.
    try {
      // normalize uri
      uri = new URI(pUri.getScheme(), null, pUri.getHost(), pUri.getPort(), pUri.getPath(), pUri.getQuery(), pUri.getFragment());
    } catch(Exception e){
      throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Can't create vault resolver with [" + pUri + "]");
    }
    return new ByVault(pTokenName, pGetter, uri);
  }

  /**
   * Factory method
   * @param pUri Resolver URI
   * @return SecretResolver
   * @throws ProtectException
   */
  public static SecretResolver createResolver(String pUri) throws ProtectException {
    return createResolver(pUri, null);
  }

  /**
   * Factory method
   * @param pUri Resolver URI
   * @param pEnv Environment variables map
   * @return SecretResolver
   * @throws ProtectException
   */
  public static SecretResolver createResolver(String pUri, Map<String, String> pEnv) throws ProtectException {
    URI uri = null;
    boolean isAsProtect = pUri.startsWith(ProtectType.ASPROTECT.getScheme() + ":");
    // normalize uri
    try {
      uri = new URI(pUri);
    } catch(Exception e) {}
    // Covers input that failed to parse, or parsed as an opaque URI with a null path. The prefix
    // test runs on the raw string, so the text after the scheme and ':' can still be rebuilt as an
    // absolute path: 'name' becomes '/name'.
    if ((uri == null || uri.getPath() == null) && isAsProtect) {
      String path = pUri.substring(ProtectType.ASPROTECT.getScheme().length() + 1);
      if (!path.startsWith("/")) path = "/" + path;
      try {
        uri = new URI(ProtectType.ASPROTECT.getScheme(), null, path, null);
      } catch (Exception e) {
        throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Invalid value [" + pUri + "]", e);
      }
    }
    // detect resolver type
    ProtectType resolverType = ProtectType.fromUri(uri);
    if (resolverType == null) resolverType = ProtectType.NONE;
    // generate passthrough for none
    if (resolverType == ProtectType.NONE) {
      // Anything not mapped to a resolver type goes to ClearText as the original string, before
      // any query is read.
      return new ClearText(pUri);
    }
    // parse query
    Properties props = parseRawQuery(uri.getRawQuery());
    String tokenType = props.getProperty(TOKEN_TYPE);
    // A missing toktype defaults to ENV. An unrecognised one makes TokenType.fromString throw
    // IllegalArgumentException, which is not wrapped in a ProtectException.
    TokenType type = TokenType.fromString(tokenType);
    String tokenName = props.getProperty(TOKEN_NAME);
    TokenGetter tokenGetter = null;
    switch (type) {
    case ENV:
      // With a caller-supplied map, the ENV token is looked up there rather than in the process
      // environment.
      tokenGetter = (pEnv == null ? new TokenFromEnv() : new TokenFromMap(pEnv));
      break;
    case MAP:
      tokenGetter = new TokenFromMap(pEnv);
      break;
    case FILE:
      tokenGetter = new TokenFromFile();
      // FILE needs tokname because TokenFromFile treats it as the path of the file holding the
      // token.
      if (tokenName == null || tokenName.isEmpty()) {
        throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER,
                "With token type [" + type + "] '" + TOKEN_NAME + "' must be provided and point to a file.");
      }
      break;
    // META_DATA and URL token types have no getter here and are rejected.
    default:
      throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Token type [" + type + "] not implemented");
    }
    switch (resolverType) {
    case ASPROTECT:
      return createByAsProtect(tokenName, tokenGetter, props, uri);
    case KEY_STORE:
      return createByKeystore(tokenName, tokenGetter, props, uri);
    case VAULT:
      return createByVault(tokenName, tokenGetter, props, uri);
    default:
      throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Resolver type [" + resolverType + "] not supported");
    }
  }

  /**
   * Get the protection type from a uri string
   * @param pUri Resolver URI
   * @return Detected protection type
   * @throws ProtectException
   */
  public static ProtectType getProtectType(String pUri) throws ProtectException {
    URI uri = null;
    boolean isAsProtect = pUri.startsWith(ProtectType.ASPROTECT.getScheme() + ":");
    // normalize uri
    try {
      uri = new URI(pUri);
    } catch(Exception e) {}
    // Same normalization as createResolver, so both methods classify a string the same way.
    if ((uri == null || uri.getPath() == null) && isAsProtect) {
      String path = pUri.substring(ProtectType.ASPROTECT.getScheme().length() + 1);
      if (!path.startsWith("/")) path = "/" + path;
      try {
        uri = new URI(ProtectType.ASPROTECT.getScheme(), null, path, null);
      } catch (Exception e) {
        throw new ProtectException(ProtectException.Hint.INVALID_RESOLVER, "Invalid value [" + pUri + "]", e);
      }
    }
    // detect resolver type
    ProtectType resolverType = ProtectType.fromUri(uri);
    return (resolverType == null ? ProtectType.NONE : resolverType);
  }
}
