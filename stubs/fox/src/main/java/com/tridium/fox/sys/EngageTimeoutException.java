// Stands in for a part this project does not ship (the fox protocol).
package com.tridium.fox.sys;

/**
 * EngageTimeoutException: an engage gave up waiting for the connection.
 */
public class EngageTimeoutException
  extends Exception
{
  public EngageTimeoutException(String msg) { super(msg); }
}
