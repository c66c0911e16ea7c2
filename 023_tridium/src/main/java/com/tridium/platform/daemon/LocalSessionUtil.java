package com.tridium.platform.daemon;

import javax.baja.naming.BLocalHost;

/**
 * LocalSessionUtil gives the session with this host's platform daemon, on the port of the
 * system property "daemon.port" (default 3011).
 */
public final class LocalSessionUtil
{
  public static BDaemonSession getLocalSession()
  {
    // A new session on each call; the property is read each time, so a changed port counts from
    // the next call.
    return new BDaemonSession(BLocalHost.INSTANCE, Integer.getInteger("daemon.port", 3011).intValue());
  }

  private LocalSessionUtil() {}
}
