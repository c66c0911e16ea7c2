/*
 * An unchecked exception that holds its cause in its own field, which getCause returns.
 */
package com.tridium.portal.api;

public class PortalApiException extends RuntimeException
{
  public PortalApiException(String msg)
  {
    super(msg);
  }

  public PortalApiException(String msg, Throwable cause)
  {
    super(msg);
    this.cause = cause;
  }

  public Throwable getCause()
  {
    return cause;
  }

  private Throwable cause;
}
