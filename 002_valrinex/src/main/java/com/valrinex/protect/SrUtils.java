/*
 * Works out once, in the static initializer, which operating system the JVM runs on. From that it
 * sets the install root and the asprotect and asunprotect executable paths. It also sets the
 * default keystore and protect-folder paths, all joined with the platform file separator. The
 * other helpers split a path on either slash kind to get its last element or its parent.
 */
package com.valrinex.protect;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class SrUtils {

  /** operating system  */
  static enum Os {
    /** Windows */
    WINDOWS,
    /** Mac OSX */
    MAC,
    /** POSIX like */
    LINUX
  }

  static final String SOLRAFEN_PATH_NIX = "/opt/solrafen";
  static final String SOLRAFEN_PATH_WIN = "C:\\Program Files\\Solrafen\\Enterprise Server";
  static final String SOLRAFEN_PATH_MAC = "/Library/Solrafen";

  static String SOLRAFEN_PATH;

  static final String ASUNPROTECT_PATH;
  static final String ASPROTECT_PATH;
  static final String DEFAULT_KEYSTORE_LOCATION_PATH;
  static final String DEFAULT_PROTECT_FOLDER_PATH;

  static final Os PLATFORM_OS;

  static {
    String name = System.getProperty("os.name");
    Os os;
    // Matching 'indows' catches 'Windows' whatever the case of its first letter. Anything neither
    // Windows nor Mac is treated as LINUX.
    if (name.contains("indows")) {
      os = Os.WINDOWS;
    } else if (name.contains("Mac") || name.contains("mac")) {
      os = Os.MAC;
    } else {
      os = Os.LINUX;
    }
    PLATFORM_OS = os;

    String asunprotect = "asunprotect";
    String asprotect = "asprotect";
    switch(os) {
    // Only Windows adds the .exe suffix; Mac and Linux keep the bare executable names.
    case WINDOWS:
      SOLRAFEN_PATH = SOLRAFEN_PATH_WIN;
      asunprotect = "asunprotect.exe";
      asprotect = "asprotect.exe";
      break;
    case MAC:
      SOLRAFEN_PATH = SOLRAFEN_PATH_MAC;
      break;
    default:
      SOLRAFEN_PATH = SOLRAFEN_PATH_NIX;
      break;
    }

    // For example on Linux this gives "/opt/solrafen/bin/asunprotect". On Windows it is the Windows
    // root plus "\bin\asunprotect.exe".
    ASUNPROTECT_PATH = asPath(SOLRAFEN_PATH, "bin", asunprotect);
    ASPROTECT_PATH = asPath(SOLRAFEN_PATH, "bin", asprotect);
    DEFAULT_KEYSTORE_LOCATION_PATH = asPath(SOLRAFEN_PATH, "etc", "keystore.pkcs12");
    DEFAULT_PROTECT_FOLDER_PATH = asPath(SOLRAFEN_PATH, "etc", "protect");
  }

  static String asPath(String... pValues) {
    return Joiner.on(File.separatorChar).join(pValues);
  }

  // ----- Common utils

  static String getName(String pPath) {
    // Backslashes become '/' first, so 'C:\a\b.txt' gives 'b.txt'. A path with no non-blank
    // element, such as '/' or '', gives null.
    pPath = pPath.replace('\\', '/');
    List<String> list = Splitter.on('/').trimResults().omitEmptyStrings().splitToList(pPath);
    return (list.size() > 0 ? list.get(list.size() - 1) : null);
  }

  static String getParentPath(String pPath) {
    return getParentPath(pPath, true);
  }

  static String getParentPath(String pPath, boolean pAsPlatform) {
    pPath = pPath.replace('\\', '/');
    List<String> list = Splitter.on('/').trimResults().omitEmptyStrings().splitToList(pPath);
    // Zero or one element has no parent, so 'b' and '/b' give null. Otherwise the last element is
    // dropped and a '/' is always prefixed, so '/opt/a/b' gives '/opt/a' when '/' is the joiner.
    if (list.size() <= 1) return null;
    ArrayList<String> lresult = new ArrayList<>(list.size() - 1);
    lresult.addAll(list.subList(0, list.size() - 1));
    return ("/" + Joiner.on((pAsPlatform ? File.separatorChar : '/')).join(lresult));
  }

}
