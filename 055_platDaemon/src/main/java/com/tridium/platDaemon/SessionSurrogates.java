package com.tridium.platDaemon;

import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;

import javax.baja.sys.BVector;
import javax.baja.sys.Type;

/**
 * SessionSurrogates are the applications (stations) that a platform daemon session reports,
 * read once and again when asked.
 */
public class SessionSurrogates
{
  public SessionSurrogates(BDaemonSession session) { this.session = session; }

  /** The applications, read if not yet read. */
  public BAppSurrogate[] getAll()
    throws Exception
  {
    // Reads the daemon only on the first call. Later calls return the same array until a reload
    // drops it.
    if (all == null) all = BAppSurrogate.makeAll(null, session);
    return all;
  }

  /** The applications in a vector (read again if asked). */
  public BVector getVector(boolean reload)
    throws Exception
  {
    // Dropping the array makes getAll() read the daemon again.
    if (reload) all = null;
    BAppSurrogate[] apps = getAll();
    BVector v = new BVector();
    for (int i=0; i<apps.length; ++i) v.add(null, apps[i]);
    return v;
  }

  /** The application of the type and name, read again if asked; null where there is none. */
  public BAppSurrogate get(Type type, String name, boolean reload)
    throws Exception
  {
    if (reload) all = null;
    BAppSurrogate[] apps = getAll();
    for (int i=0; i<apps.length; ++i)
      if ((type == null || apps[i].getType().is(type)) && apps[i].getAppName().equals(name)) return apps[i];
    return null;
  }

  private final BDaemonSession session;
  private BAppSurrogate[] all;
}
