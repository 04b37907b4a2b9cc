package com.solrafen.statscollector.tools.db;

/**
 <p>Indicates that user cancelled the operation.</p>
 */
public class CancelledByUserException extends Exception
{
  private static final long serialVersionUID = 1L;
  
  /**
   * AdminApp.main maps this to exit status -2 rather than -1.
   */
  public CancelledByUserException()
  {
    super("Action cancelled by user");
  }
  
}
