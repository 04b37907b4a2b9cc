/*
 * Offers formatted output and line or password input through one shared INSTANCE. Factory chooses
 * the implementation once: it wraps java.io.Console when System.console() is non-null, and
 * otherwise reads System.in and writes System.out. Each format call returns the console, so calls
 * can be chained. Each prompting read prints its format first and then reads one line.
 */
package com.solrafen.common.util;

import java.io.BufferedReader;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Borrows from java.io.Console
 */
public interface Console {

  /**
   * Built when the interface is initialized, so the implementation is fixed for the rest of the
   * JVM's life.
   */
  Console INSTANCE = Factory.newConsole();

  Console format(String p_Fmt, Object... p_Args);

  String readLine();

  String readLine(String p_Fmt, Object... p_Args);

  char[] readPassword(String p_Fmt, Object... p_Args);

  class DefaultImpl implements Console {
    /**
     * One reader is kept for the instance's lifetime because BufferedReader reads ahead, and a
     * fresh reader per call would lose input already buffered.
     */
    private BufferedReader m_Reader = new BufferedReader(new InputStreamReader(System.in));

    @Override
    public Console format(String p_Fmt, Object... p_Args) {
      System.out.format(p_Fmt, p_Args);
      return this;
    }

    @Override
    public String readLine() {
      try {
        return m_Reader.readLine();
      } catch (IOException x) {
        // An IOException becomes an unchecked IOError, as java.io.Console does; at end of input
        // the method returns null instead of throwing.
        throw new IOError(x);
      }
    }

    @Override
    public String readLine(String p_Fmt, Object... p_Args) {
      format(p_Fmt, p_Args);
      return readLine();
    }

    @Override
    public char[] readPassword(String p_Fmt, Object... p_Args) {
      format(p_Fmt, p_Args);
      String pass = readLine();
      // At end of input this returns an empty array, while the wrapper passes on java.io.Console's
      // result, which is null at end of stream.
      return pass == null ? new char[0] : pass.toCharArray();
    }
  }

  @SuppressWarnings("TypeMayBeWeakened")
  class SystemConsoleWrapper implements Console {
    /**
     * Captured at construction; Factory builds this class only after finding System.console()
     * non-null.
     */
    private java.io.Console m_SystemConsole = System.console();

    @Override
    public Console format(String p_Fmt, Object... p_Args) {
      m_SystemConsole.format(p_Fmt, p_Args);
      return this;
    }

    @Override
    public String readLine() {
      return m_SystemConsole.readLine();
    }

    @Override
    public String readLine(String p_Fmt, Object... p_Args) {
      return m_SystemConsole.readLine(p_Fmt, p_Args);
    }

    @Override
    public char[] readPassword(String p_Fmt, Object... p_Args) {
      return m_SystemConsole.readPassword(p_Fmt, p_Args);
    }
  }
}
