package com.valrinex.protect;

import com.valrinex.common.util.ProcessMonitor;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link SecretResolver} that when given a value and a token (the token being the password that
 * encrypted the value) will execute the asunprotect CLI, write the value to a file if needed and
 * ask asunprotect to decrypt it using the given token.
 */
public class ByAsProtect extends AsResolver {

  private static final Logger LOG = LoggerFactory.getLogger(ByAsProtect.class);

  static final String ASUNPROTECT_BINARY_PATH_PROP = "asunprotect";
  static final String ASPROTECT_BINARY_PATH_PROP = "asprotect";
  public static final String ASPROTECT_FOLDER_PATH_PROP = "asprotect.folder";
  public static final String DEFAULT_TOKEN_NAME = "SOLRAFEN_SCP_FILEPASS";
  public static final String AS_PROTECTPREFIX = ProtectType.ASPROTECT.getScheme() + ":";
  private static final long DEFAULT_AS_PROTECT_TIMEOUT;
  private static final String DEFAULT_AS_PROTECT_TIMEOUT_PROP =
      "com.valrinex.protect.default-timeout";

  static {
    // Default is 10000, overridable by the system property. An unparsable value logs a warning and
    // keeps 10000.
    long timeout = 10000;
    String prop = System.getProperty(DEFAULT_AS_PROTECT_TIMEOUT_PROP, String.valueOf(timeout));
    try {
      timeout = Long.parseLong(prop);
    } catch (final Exception e) {
      LOG.warn(
          "Unable to parse default protect time-out ["
              + prop
              + "]. Will use default ("
              + String.valueOf(timeout)
              + "), error :"
              + e);
    }
    DEFAULT_AS_PROTECT_TIMEOUT = timeout;
  }

  private final URI mValue;
  private final String mBinaryPath;
  private long mTimeout = DEFAULT_AS_PROTECT_TIMEOUT;

  private String mDefaultFolder = SrUtils.DEFAULT_PROTECT_FOLDER_PATH;

  ByAsProtect(String pTokenName, TokenGetter pTokenGetter, URI pValue, String pBinaryPath) {
    super(ProtectType.ASPROTECT, pTokenName, pTokenGetter);
    if (pValue == null) {
      throw new IllegalArgumentException("No value provided.");
    }
    // A null binary path falls back to SrUtils.ASUNPROTECT_PATH.
    if (pBinaryPath == null) {
      pBinaryPath = SrUtils.ASUNPROTECT_PATH;
    }
    mBinaryPath = pBinaryPath;
    mValue = pValue;
  }

  /**
   * @param pPath
   *          The default folder where to look for the protected file when operating in file based
   *          mode.
   */
  public void setDefaultFolder(String pPath) {
    mDefaultFolder = pPath;
  }

  /**
   * @return The default folder where to look for the protected file when operating in file based
   *         mode.
   */
  public String getDefaultFolder() {
    return mDefaultFolder;
  }

  @Override
  protected String getDefaultTokenName() {
    return DEFAULT_TOKEN_NAME;
  }

  @Override
  protected char[] doResolve(String pToken) throws IOException {
    return decrypt(pToken, getValue(), getFile(), mBinaryPath, mTimeout);
  }

  /**
   * A null parent counts as a root, so a bare name such as "key.bin" also falls back to the
   * default folder. Roots are compared case-insensitively by absolute path.
   */
  static boolean isRoot(File pFile) {
    if (pFile == null) {
      return true;
    }
    for (final File f : File.listRoots()) {
      if (f.getAbsolutePath().equalsIgnoreCase(pFile.getAbsolutePath())) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return The file where to look for the protected value when operating in file based mode. This
   *         is the path component of the URI corresponding to this resolver (X/Y/Z.ext for
   *         example). When this file does not exist and no other folder than a root was requested
   *         in the URI, the file Z.ext is looked for in the default folder, if one is set.
   */
  File getFile() {
    File result = new File(mValue.getPath());
    if (!result.exists() && isRoot(result.getParentFile()) && getDefaultFolder() != null) {
      result = new File(getDefaultFolder(), result.getName());
    }
    return result;
  }

  private String getValue() {
    String result = mValue.getPath();
    if (result.startsWith("/")) {
      result = result.substring(1);
    }
    return result;
  }

  /**
   * @param pPath
   *          a path
   * @param pProps
   *          properties for the resolver
   * @return the given path converted to "asprotect:///pPath?pProps"
   */
  public static String toAsProtect(String pPath, Properties pProps) {
    if (pPath == null) {
      return pPath;
    }
    if (pProps == null || pProps.isEmpty()) {
      return AS_PROTECTPREFIX + pPath;
    }
    return AS_PROTECTPREFIX
        + "///"
        + SecretFactory.encode(pPath, false)
        + SecretFactory.toQueryString(pProps);
  }

  /**
   * @param pPath
   *          a string representation of an uri
   * @return true if the given uri starts with "asprotect:"
   */
  public static boolean isAsProtect(String pPath) {
    if (pPath == null) {
      return false;
    }
    if (pPath.startsWith(AS_PROTECTPREFIX)) {
      return true;
    }
    return false;
  }

  /**
   * @param pPath
   *          a string representation of an uri
   * @return if the given uri starts with "asprotect:", returns the part of the uri that follows
   *         "asprotect:" unmodified. If not, returns the given uri.
   */
  public static String fromAsProtect(String pPath) {
    if (pPath == null) {
      return pPath;
    }
    if (pPath.startsWith(AS_PROTECTPREFIX)) {
      pPath = pPath.substring(AS_PROTECTPREFIX.length());
    }
    return pPath;
  }

  /**
   * @param pValue
   *          the name of the protected file in the protect folder; if that file does not exist,
   *          the Base64-encoded encrypted value itself
   * @param pPassword
   *          The password used to decrypt the value
   * @param pProtectFolder
   *          The folder into which to look for the protected file when not specified as an absolute
   *          path
   * @return the unprotected data
   * @throws IOException
   *          if the decryption failed
   */
  public static char[] unprotect(String pValue, String pPassword, File pProtectFolder)
      throws IOException {
    // A null folder means the default protect folder. The name is then resolved inside that
    // folder.
    if (pProtectFolder == null) {
      pProtectFolder = new File(SrUtils.DEFAULT_PROTECT_FOLDER_PATH);
    }
    final String name = fromAsProtect(pValue);
    final File src = new File(pProtectFolder, name);
    return decrypt(pPassword, name, src, null, DEFAULT_AS_PROTECT_TIMEOUT);
  }

  static public char[] decrypt(String pPassword, String pValue, File pFile, String pBinaryPath,
      long pTimeout) throws IOException {
    if (pPassword == null) {
      throw new IllegalArgumentException("Null password not allowed");
    }
    // A missing file means pValue is URL-safe Base64 ciphertext. It is written to a temp file that
    // is removed in finally. An existing file is used as is and never deleted.
    boolean created = false;
    if (!pFile.exists()) {
      pFile = File.createTempFile(UUID.randomUUID().toString(), ".tmp");
      created = true;
    }

    try {
      if (created) {
        Files.write(Base64.getUrlDecoder().decode(pValue), pFile);
      }

      ProcessMonitor pc = null;
      if (pBinaryPath == null) {
        pBinaryPath = SrUtils.ASUNPROTECT_PATH;
      }
      final String[] commandList = {
          pBinaryPath, pFile.getAbsolutePath()
      };

      try {
        final ProcessBuilder pb = new ProcessBuilder(commandList);
        // The password reaches the child only through the SOLRAFEN_SCP_FILEPASS environment
        // variable. The command line holds just the binary and the file path.
        pb.environment().put(DEFAULT_TOKEN_NAME, pPassword);
        // stderr is merged into stdout, so the returned secret is the whole combined output. On
        // failure that output goes into the exception message.
        pb.redirectErrorStream(true);
        final Process p = pb.start();
        pc = new ProcessMonitor(p);
        final int eval = pc.exitValue(pTimeout);

        if (LOG.isTraceEnabled()) {
          LOG.trace("Return value [" + eval + "] for command line "
              + Arrays.toString(commandList));
        }

        if (eval != 0) {
          final String bin = new File(pBinaryPath).getName();
          throw new IOException("Error executing [" + bin + "], error code [" + eval + "] "
              + pc.getOut());
        }
        return pc.getOut().toCharArray();

      } catch (final Exception ex) {
        // IOExceptions pass through unchanged. Others are wrapped, and a timeout without a message
        // is reported as "timed out".
        if (ex instanceof IOException) {
          throw (IOException) ex;
        }

        String err = ex.getMessage();
        if (err == null && ex instanceof TimeoutException) {
          err = "timed out";
        }
        final String bin = new File(pBinaryPath).getName();
        throw new IOException("Error executing [" + bin + "] " + err, ex);
      }
    } finally {
      if (created) {
        // If the delete fails, the temp file is left for removal at JVM exit.
        if (!pFile.delete()) {
          pFile.deleteOnExit();
        }
      }
    }
  }

  /**
   * @param pValue
   *          The value to protect
   * @param pPassword
   *          The password to use to protect the value
   * @param pDestFolder
   *          A destination folder to store the protected value to
   * @param pName
   *          A name to use for the destination file if there's one
   * @param pUseFile
   *          True if we want to store the protected value in a file and only expose a URI
   * @param pProps
   *          properties added to the URI as query
   * @return return the appropriate asprotect: URI for where the protected value was stored
   * @throws IOException
   *          if the encryption failed
   */
  public static String protect(String pValue, String pPassword, File pDestFolder, String pName,
      boolean pUseFile, Properties pProps) throws IOException {
    // A null folder means the default protect folder. With pUseFile the ciphertext is stored at
    // folder/pName and the URI names pName. Otherwise the URI carries the Base64 ciphertext
    // itself.
    if (pDestFolder == null) {
      pDestFolder = new File(SrUtils.DEFAULT_PROTECT_FOLDER_PATH);
    }
    final File dest = pUseFile ? new File(pDestFolder, pName) : null;
    final String b64 =
        encrypt(pValue, pPassword, null, dest == null ? null : dest.getAbsolutePath());
    // E.g. pUseFile with pName "db.pass" and no properties gives "asprotect:db.pass".
    return toAsProtect(pUseFile ? pName : b64, pProps);
  }

  public static String protect(String pValue, String pPassword, File pDestFolder, String pName,
      boolean pUseFile) throws IOException {
    return protect(pValue, pPassword, pDestFolder, pName, pUseFile, null);
  }

  /**
   * Encrypts the given value with the asprotect CLI
   *
   * @param pValue
   *          the value
   * @param pPassword
   *          the password
   * @param pBinaryPath
   *          the path to asprotect (a path to asunprotect is mapped to asprotect)
   * @param pDestFile
   *          the destination path of the encrypted value to be encoded as base64
   * @return the base64 value of the encrypted value
   */
  static public String encrypt(String pValue, String pPassword, String pBinaryPath, String pDestFile)
      throws IOException {
    // A null password returns the value unchanged: not encrypted and not Base64.
    if (pPassword == null) {
      return pValue;
    }
    ProcessMonitor pc = null;
    // The temp files are readable by their owner alone: the source holds the clear value.
    final File source = java.nio.file.Files.createTempFile("byaspera", ".tmp").toFile();
    final File dest = pDestFile == null ? java.nio.file.Files.createTempFile("byaspera", ".tmp").toFile()
        : new File(pDestFile);

    if (pBinaryPath == null) {
      pBinaryPath = SrUtils.ASPROTECT_PATH;
    }

    // Every occurrence of "asunprotect" in the path is replaced, e.g. "/opt/bin/asunprotect"
    // becomes "/opt/bin/asprotect".
    final String binaryPath = pBinaryPath.replace(ASUNPROTECT_BINARY_PATH_PROP,
        ASPROTECT_BINARY_PATH_PROP);
    final File f = new File(binaryPath);
    if (!f.exists()) {
      throw new FileNotFoundException("Binary [" + binaryPath + "] not found.");
    }

    final String[] commandList = {
        binaryPath, "-o", dest.getAbsolutePath(), source.getAbsolutePath()
    };

    try {
      Files.write(pValue, source, StandardCharsets.UTF_8);
      final ProcessBuilder pb = new ProcessBuilder(commandList);
      pb.environment().put(DEFAULT_TOKEN_NAME, pPassword);
      pb.redirectErrorStream(true);
      final Process p = pb.start();
      pc = new ProcessMonitor(p);
      // Always uses the class default timeout; this method takes no timeout argument.
      final int eval = pc.exitValue(DEFAULT_AS_PROTECT_TIMEOUT);

      if (LOG.isTraceEnabled()) {
        LOG.trace("Return value [" + eval + "] for command line "
            + Arrays.toString(commandList));
      }

      if (eval != 0) {
        final String bin = new File(binaryPath).getName();
        throw new IOException("Error executing [" + bin + "], error code [" + eval + "] "
            + pc.getOut());
      }

      final byte[] bytes = Files.toByteArray(dest);
      // URL-safe Base64, matching the URL decoder used by decrypt.
      return Base64.getUrlEncoder().encodeToString(bytes);
    } catch (final Exception ex) {
      if (ex instanceof IOException) {
        throw (IOException) ex;
      }
      final String bin = new File(binaryPath).getName();
      throw new IOException("Error executing [" + bin + "] " + ex.getMessage(), ex);
    } finally {
      if (!source.delete()) {
        source.deleteOnExit();
      }
      // A caller-given destination file is kept; only the temp destination is deleted.
      if (pDestFile == null && !dest.delete()) {
        dest.deleteOnExit();
      }
    }
  }

  static void println(String pValue) {
    System.out.println(pValue);
  }

  /**
   * Prints the Base64 ciphertext, or the usage text when fewer than two arguments are given.
   */
  public static void main(String[] pArg) throws Exception {
    if (pArg.length < 2) {
      println("Usage: BySolrafen value password [binary]");
      println("  encrypt the given value with the given password");
      println("  and output the base64 encoded encrypted value.");
      println("  - binary - if provided must be the path to asprotect");
      return;
    }
    println(encrypt(pArg[0], pArg[1], pArg.length > 2 ? pArg[2] : null, null));
  }
}
