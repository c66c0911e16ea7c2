package com.tridium.ui.theme.custom.nss;

/**
 * Base class for exceptions that can occur while working with NSS files.
 */
public class NSSException extends RuntimeException
{
  private static final long serialVersionUID = 1;

  public NSSException(String message)
  {
    super(message);
  }

  public NSSException(String message, Throwable throwable)
  {
    super(message, throwable);
  }
}
