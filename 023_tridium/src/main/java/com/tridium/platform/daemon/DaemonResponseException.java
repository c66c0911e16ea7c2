package com.tridium.platform.daemon;

import java.io.IOException;

/**
 * DaemonResponseException is a platform daemon's refusal of a request: the HTTP status it
 * answered and its text.
 */
public class DaemonResponseException
  extends IOException
{
  /**
   * The status is the HTTP status the daemon answered; the message is its text.
   */
  public DaemonResponseException(int status, String message)
  {
    super(message);
    this.status = status;
  }

  public int getStatus() { return status; }

  private final int status;
}
