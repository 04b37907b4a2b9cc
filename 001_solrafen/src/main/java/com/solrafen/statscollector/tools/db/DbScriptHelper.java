package com.solrafen.statscollector.tools.db;

import com.solrafen.common.jdbc.SqlScriptParser;
import com.solrafen.statscollector.ApplicationPaths;
import com.castify.common.util.FileHelper;

import java.io.File;
import java.util.ArrayList;

public class DbScriptHelper
{
  /**
   * Returns the parsed statements, with SolrafenImport lines replaced by the statements of the
   * imported files.
   */
  public static String[] loadScript(DbSchemaInstallerOptions p_Options, String p_Filename,
                                    String p_DbName, ApplicationPaths p_AppPaths)
                             throws Exception
  {
    ArrayList<String> scripts = loadScript(p_Options, p_Filename, p_DbName, p_AppPaths, true);
    return scripts.toArray(new String[scripts.size()]);
  }
  //----------------------------------------------------------------------------------------------
  private static ArrayList<String> loadScript(DbSchemaInstallerOptions p_Options, String p_Filename,
                                              String p_DbName, ApplicationPaths p_AppPaths, boolean p_Recursive)
                                       throws Exception
  {
    File file = new File(p_Options.getScriptDir(), p_Filename);
    // A relative script directory is resolved against the installation path. An absolute one is
    // used as is.
    if (!file.isAbsolute())
      file = new File(p_AppPaths.getInstallationPath(), file.getPath());

    String script = new String(FileHelper.readFileContents(file), "UTF-8");
    if (p_DbName != null)
      script = script.replaceAll("/\\*DBNAME\\*/`.*?`/\\*DBNAME\\*/", "`" + p_DbName + "`");
    ArrayList<String> scripts = SqlScriptParser.parseSqlScript(script);

    if (p_Recursive)
    {
      for (int i = 0; i < scripts.size(); i++)
      {
        // The "SolrafenImport file.sql" statement is replaced in place by that file's statements.
        // Decrementing i rescans from the first inserted statement, so this loop also expands
        // nested imports.
        if (scripts.get(i).startsWith("SolrafenImport "))
        {
          String filename = scripts.get(i).substring("SolrafenImport".length()).trim();
          scripts.remove(i);
          scripts.addAll(i, loadScript(p_Options, filename, p_DbName, p_AppPaths, false));
          i--;
        }
      }
    }

    return scripts;
  }
}
