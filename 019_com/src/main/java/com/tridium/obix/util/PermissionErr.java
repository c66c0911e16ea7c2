package com.tridium.obix.util;

/**
 * PermissionErr is the error thrown when an operation
 * is attempted without sufficient permission.
 */
public class PermissionErr extends RuntimeException
{
  /**
   * Carries no message, so getMessage returns null.
   */
  public PermissionErr()
  {
  }

  public PermissionErr(String msg)
  {
    super(msg);
  }
}
