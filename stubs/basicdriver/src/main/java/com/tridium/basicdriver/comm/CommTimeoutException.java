// Stands in for a part this project does not ship (com.tridium.basicdriver.comm).
package com.tridium.basicdriver.comm;

/**
 * CommTimeoutException: a device did not answer a message in time.
 */
public class CommTimeoutException
  extends Exception
{
  public CommTimeoutException(String msg) { super(msg); }
}
