package com.solrafen.statscollector.tools;

import java.io.File;
import java.net.URL;

/**
 * Helper for loading Logback configuration files.
 */
public class LogbackHelper {
   public static final String PROP_LOGBACK_CONFIGURATION_FILE = "logback.configurationFile";

  /**
   * When the property is unset, a file relative to the JAR's folder or the class folder is tried
   * first. After that, the path as given, resolved against the working directory, is used if it
   * exists.
   */
  public static void configureFromClasspath(Class<?> p_AppClass, String p_ConfigFilePath) {
    if (System.getProperty(PROP_LOGBACK_CONFIGURATION_FILE) == null) {
      String path = getConfigFilePath(p_AppClass, p_ConfigFilePath, true);
      if (path != null) {
        System.setProperty(PROP_LOGBACK_CONFIGURATION_FILE, path);
        return;
      }
    }

    // Also reached when the property was already set; an existing file at this path then replaces
    // that value.
    if (new File(p_ConfigFilePath).exists()) {
      System.setProperty(PROP_LOGBACK_CONFIGURATION_FILE, p_ConfigFilePath);
    }

  }


  static String getConfigFilePath(Class<?> p_AppClass, String p_ConfigFilePath, boolean p_CheckFileExists) {
    File path = getCodeLocation(p_AppClass);
    if (path != null) {
      // For a JAR its folder is the base, so "../etc/x.xml" from lib/app.jar resolves to
      // lib/../etc/x.xml.
      if (path.isFile() && path.getParentFile() != null) {
        path = path.getParentFile();
      }
      File configFile = new File(path, p_ConfigFilePath);
      if (!p_CheckFileExists || configFile.exists())
        return configFile.getPath();
    }
    return null;
  }


  /**
   * <p>Gets the path of the JAR or folder in which the class is stored.</p>
   *
   * @param p_Class the class
   * @return full path or null if no such path exists (in case of separate Jars and code folders)
   */
  public static File getCodeLocation(Class<?> p_Class) {
    try {
      URL resource = p_Class.getProtectionDomain().getCodeSource().getLocation();
      if (resource == null)
        return null;

      // toURI decodes escaped characters such as spaces, which a plain URL path would keep
      // encoded.
      return new File(resource.toURI());
    } catch (Throwable ex) {
      // Any failure, including a missing code source, yields null.
      return null;
    }
  }

}
