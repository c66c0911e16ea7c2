package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BDaemonSession;

/**
 * DaemonMessage is a request to a platform daemon: the path (and query) of the daemon servlet
 * that takes it, sent with an HTTP method.
 */
public abstract class DaemonMessage
{
  /** The path and query of the request, relative to the daemon's root: its servlet's name unless it says otherwise. */
  public String getMessageString() { return getServletName(); }

  /** The name of the daemon servlet that takes the request. */
  public String getServletName() { return null; }

  /** What the request asks of the connection (flags passed on as the daemon defines them). */
  public int getConnectionFlags() { return 0; }

  /** The HTTP method of the request. */
  public String getMethod() { return "GET"; }

  /** Milliseconds to wait for the answer. */
  public int getMessageTimeout() { return BDaemonSession.DEFAULT_TIMEOUT; }

  /** The action that the daemon's servlet is asked for, where the message names one. */
  public String getAction() { return null; }

  /** Writes the body of the request (for a POST); none here. */
  public void write(java.io.OutputStream out) throws java.io.IOException {}

  /**
   * Method and request, for logs; for example "POST filetransfer".
   */
  public String toString() { return getMethod() + " " + getMessageString(); }

  /** The text encoded for a request's query. */
  protected static String urlEncode(String s)
  {
    try
    {
      // Form encoding, as URLEncoder does it: a space becomes "+".
      return java.net.URLEncoder.encode(s, "UTF-8");
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      // Every Java runtime supports UTF-8, so this is not expected to be reached.
      throw new IllegalStateException(e);
    }
  }
}
