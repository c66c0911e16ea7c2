package com.tridium.platform.daemon;

/**
 * DaemonSessionListener hears a daemon session connect, disconnect and fail to connect.
 */
public interface DaemonSessionListener
{
  public void sessionConnected(BDaemonSession session);

  public void sessionDisconnected(BDaemonSession session);

  /**
   * Called with the cause when the session fails to connect.
   */
  public void sessionConnectionError(BDaemonSession session, Throwable error);
}
