// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.comm.rsp).
package com.tridium.ddf.comm.rsp;

/** A frame that answers a request but tells of an error, or cannot be read. */
public class DdfResponseException
  extends Exception
{
  public DdfResponseException() {}

  public DdfResponseException(String message) { super(message); }

  public DdfResponseException(String message, Throwable cause) { super(message, cause); }
}
