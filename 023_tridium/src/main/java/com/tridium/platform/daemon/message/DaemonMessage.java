package com.tridium.platform.daemon.message;

import com.tridium.platform.daemon.BDaemonSession;

/**
 * DaemonMessage is a request to a platform daemon: the path (and query) of the daemon servlet
 * that takes it, sent with an HTTP method.
 */
public abstract class DaemonMessage
{
  /** The path and query of the request, relative to the daemon's root. */
  public abstract String getMessageString();

  /** The HTTP method of the request. */
  public String getMethod() { return "GET"; }

  /** Milliseconds to wait for the answer. */
  public int getMessageTimeout() { return BDaemonSession.DEFAULT_TIMEOUT; }

  /** The action that the daemon's servlet is asked for, where the message names one. */
  public String getAction() { return null; }

  /** Writes the body of the request (for a POST); none here. */
  public void write(java.io.OutputStream out) throws java.io.IOException {}

  public String toString() { return getMethod() + " " + getMessageString(); }
}
