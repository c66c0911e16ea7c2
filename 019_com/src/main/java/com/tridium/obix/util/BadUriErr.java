package com.tridium.obix.util;

/**
 * BadUriErr is the error thrown when an invalid URI
 * is encountered.
 */
public class BadUriErr extends RuntimeException
{
  /**
   * Carries no message, so getMessage returns null.
   */
  public BadUriErr()
  {
  }

  public BadUriErr(String msg)
  {
    super(msg);
  }
}
