package com.solrafen.common.util;

/**
 * Single method factory to create the Console implementation, falling back
 * to stdin/stdout when no system console is available
 */
class Factory {
  public static Console newConsole() {
    // No console exists when standard input or output is redirected.
    if (System.console() != null) {
      return new Console.SystemConsoleWrapper();
    }

    return new Console.DefaultImpl();
  }
}
