/*
 * Unchecked exception offering the usual message and cause constructor combinations.
 */
package com.tridium.sys.license;

public class FlrException
  extends RuntimeException
{
  public FlrException() { super(); }
  public FlrException(String msg) { super(msg); }
  public FlrException(Throwable cause) { super(cause); }
  public FlrException(String msg, Throwable cause) { super(msg, cause); }
}
