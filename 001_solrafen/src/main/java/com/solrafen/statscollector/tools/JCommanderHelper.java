/*
 * Renders JCommander usage text and expands the <br> markers embedded in command descriptions into
 * real line breaks, aligned under the text they continue.
 */
package com.solrafen.statscollector.tools;

import com.beust.jcommander.JCommander;
import com.castify.common.util.StringHelper;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for JCommander.
 */
public class JCommanderHelper {
  public static final String NEWLINE = "<br>";

  public static String usage(JCommander p_Jc) {
    StringBuilder sb = new StringBuilder();
    p_Jc.usage(sb);
    return formatUsage(sb.toString());
  }

  public static String usage(JCommander p_Jc, String p_Command) {
    StringBuilder sb = new StringBuilder();
    p_Jc.usage(p_Command, sb);
    return formatUsage(sb.toString());
  }

  public static String formatUsage(String p_String) {
    StringBuilder sb = new StringBuilder();
    // parse usage and replace <br> markers with newlines indented like the start of the line
    StringTokenizer st = new StringTokenizer(p_String, "\n", true);
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      int idx = token.indexOf(NEWLINE);
      if (idx >= 0) {
        // Group 1 is the leading spaces, the first word and the spaces after it. For example, "
        // db-migrate   Migrate<br>x" gives a 15-character prefix, so <br> becomes a newline plus
        // 15 spaces.
        Matcher m = Pattern.compile("(\\s*\\S*\\s*).*").matcher(token);
        if (m.matches()) {
          String prefix = m.group(1);
          sb.append(StringHelper.replaceAll(token, NEWLINE, String.format("\n%" + prefix.length() + "s", "")));
        }
      } else {
        sb.append(token);
      }
    }

    return sb.toString();
  }
}
