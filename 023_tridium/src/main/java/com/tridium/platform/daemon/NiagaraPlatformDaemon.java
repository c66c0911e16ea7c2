package com.tridium.platform.daemon;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.platform.StationManager;
import javax.baja.xml.XElem;

/**
 * The platform daemon of the host of a daemon session: its stations and its platform, as the
 * daemon tells them.
 */
public class NiagaraPlatformDaemon
  implements PlatformDaemon
{
  public static NiagaraPlatformDaemon make(BDaemonSession session, DaemonSessionTaskListener listener)
  {
    return new NiagaraPlatformDaemon(session, listener);
  }

  private NiagaraPlatformDaemon(BDaemonSession session, DaemonSessionTaskListener listener)
  {
    this.session = session;
    this.listener = listener;
  }

  public BDaemonSession getSession() { return session; }

  /**
   * The platform model of the host, as its daemon reports it.
   */
  public BDaemonPlatform getDaemonPlatform(DaemonSessionTaskListener listener)
  {
    // A new platform object on each call.
    return new BRemoteDaemonPlatform(session);
  }

  public StationManager getStationManager()
  {
    return new StationManager()
    {
      public RemoteStation[] getAllStations()
        throws Exception
      {
        // Each call asks the daemon again; nothing is kept between calls.
        XElem[] x = session.sendMessage("stations").elems("station");
        RemoteStation[] acc = new RemoteStation[x.length];
        for (int i=0; i<x.length; ++i)
          acc[i] = new RemotePlatformStation(x[i].get("name"), javax.baja.platform.BStationStatus.make(x[i].get("status", "idle")));
        return acc;
      }

      public RemoteStation getStation(String name)
        throws Exception
      {
        // Matches the exact, case-sensitive name over a fresh listing, and gives null when no
        // station has it.
        RemoteStation[] all = getAllStations();
        for (int i=0; i<all.length; ++i) if (all[i].getName().equals(name)) return all[i];
        return null;
      }
    };
  }

  private final BDaemonSession session;
  private final DaemonSessionTaskListener listener;
}
