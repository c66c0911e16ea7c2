package com.tridium.platDaemon.ui.widget;

import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.security.BUsernameAndPassword;

/**
 * DaemonCredentialsManager keeps the credentials a daemon session logs in with after they are
 * changed on the daemon.
 */
public final class DaemonCredentialsManager
{
  public static void setCredentials(BDaemonSession session, BUsernameAndPassword credentials)
  {
    session.setCredentials(credentials, true);
  }

  /**
   * The private constructor keeps the class from being instantiated outside itself.
   */
  private DaemonCredentialsManager() {}
}
