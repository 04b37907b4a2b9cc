/*
 * Resolves every file location the application uses from one installation root. The standalone
 * layout uses var/run and etc, and the other layout uses runtime and config. Each path is
 * canonical when the file system allows, otherwise absolute. The no-argument constructor reads
 * system properties, so it must run after those properties are set.
 */
package com.solrafen.statscollector;

import com.solrafen.statscollector.config.ConfigProps;

import java.io.File;
import java.io.IOException;

public class ApplicationPaths {
  private final File m_InstallationPath;
  private final File m_RuntimeFolderPath;
  private final File m_ConfigFolderPath;
  private final File m_ConfigFilePath;
  private final File m_PersistenceXmlPath;
  private final File m_LogbackXmlPath;
  private final File m_KeystorePath;
  private final File m_LogFolderPath;

  /**
   * An unset property or "standalone" in any case means standalone; any other value selects the
   * runtime/config layout.
   */
  private static boolean isStandalone() {
    String type = System.getProperty("installation.type");
    return type == null || "standalone".equalsIgnoreCase(type);
  }

  public ApplicationPaths() {
    // With no installation.dir property the working directory is the root.
    this(System.getProperty("installation.dir", "."), isStandalone());
  }

  /**
   * Always uses the standalone layout.
   */
  public ApplicationPaths(String p_InstallationFolder) {
    this(p_InstallationFolder, true);
  }

  public ApplicationPaths(String p_InstallationFolder, boolean p_IsStandalone) {
    m_InstallationPath = canonical(new File(p_InstallationFolder).getAbsoluteFile());

    if (!p_IsStandalone) {
      m_RuntimeFolderPath = resolve(m_InstallationPath, "runtime");
      m_ConfigFolderPath = resolve(m_InstallationPath, "config");
    } else {
      m_RuntimeFolderPath = resolve(m_InstallationPath, "var/run");
      m_ConfigFolderPath = resolve(m_InstallationPath, "etc");
    }

    m_ConfigFilePath = resolve(m_ConfigFolderPath, "stats-collector.properties");
    m_PersistenceXmlPath = resolve(m_ConfigFolderPath, "persistence.xml");
    m_LogbackXmlPath = resolve(m_ConfigFolderPath, "logback.xml");
    m_KeystorePath = resolve(m_ConfigFolderPath, "keystore.jks");
    // Example with root /opt/app: property unset gives /opt/app/logs, "mylogs" gives
    // /opt/app/mylogs, and an absolute "/var/log/x" stays /var/log/x.
    m_LogFolderPath = resolve(m_InstallationPath, System.getProperty(ConfigProps.PROP_STATSCOLLECTOR_LOG_DIR), "logs");
  }

  public File getInstallationPath() {
    return m_InstallationPath;
  }

  public File getRuntimePath() {
    return m_RuntimeFolderPath;
  }

  public File getConfigFilePath() {
    return m_ConfigFilePath;
  }

  public File getPersistenceXmlPath() {
    return m_PersistenceXmlPath;
  }

  public File getLogbackXmlPath() {
    return m_LogbackXmlPath;
  }

  public File getKeystorePath() {
    return m_KeystorePath;
  }

  public File getLogFolderPath() {
    return m_LogFolderPath;
  }

  private static File resolve(File p_BasePath, String p_DefaultPath) {
    return resolve(p_BasePath, null, p_DefaultPath);
  }

  /**
   * An explicit path wins over the default; absolute paths ignore the base; when both are null the
   * base itself is returned.
   */
  private static File resolve(File p_BasePath, String p_Path, String p_DefaultPath) {
    String path = (p_Path != null) ? p_Path : p_DefaultPath;
    if (path == null) {
      return p_BasePath;
    }

    File f = new File(path);
    if (f.isAbsolute()) {
      return canonical(f);
    }

    return canonical(new File(p_BasePath, path));
  }

  /**
   * If canonicalization hits an IOException, the absolute form is returned instead of failing
   * construction.
   */
  private static File canonical(File p_File) {
    try {
      return p_File.getCanonicalFile();
    } catch (IOException ex) {
      return p_File.getAbsoluteFile();
    }
  }

  @Override
  public String toString() {
    return "ApplicationPaths" +
           " InstallationPath [" + m_InstallationPath + ']' +
           " RuntimeFolderPath [" + m_RuntimeFolderPath + ']' +
           " ConfigFolderPath [" + m_ConfigFolderPath + ']' +
           " ConfigFilePath [" + m_ConfigFilePath + ']' +
           " PersistenceXmlPath [" + m_PersistenceXmlPath + ']' +
           " LogbackXmlPath [" + m_LogbackXmlPath + ']' +
           " KeystorePath [" + m_KeystorePath + ']';
  }

  public String toPrintString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Application paths\n");
    appendField(sb, "installation path", m_InstallationPath);
    appendField(sb, "runtime path", m_RuntimeFolderPath);
    appendField(sb, "log folder path", m_LogFolderPath);
    appendField(sb, "config file", m_ConfigFilePath);
    appendField(sb, "persistence.xml", m_PersistenceXmlPath);
    appendField(sb, "logback.xml", m_LogbackXmlPath);
    appendField(sb, "keystore", m_KeystorePath);
    return sb.toString();
  }

  private void appendField(StringBuilder p_Sb, String p_Label, Object p_Value) {
    // Labels are right-aligned in 30 columns, so "keystore" gets 22 leading spaces.
    p_Sb.append(String.format("%30s = %s\n", p_Label, String.valueOf(p_Value)));
  }
}
