package com.tridium.obix.util;

/**
 * UnsupportedErr is the error thrown when an
 * unsupported operation is invoked.
 */
public class UnsupportedErr extends RuntimeException
{
  /**
   * Carries no message, so getMessage returns null.
   */
  public UnsupportedErr()
  {
  }

  public UnsupportedErr(String msg)
  {
    super(msg);
  }
}
