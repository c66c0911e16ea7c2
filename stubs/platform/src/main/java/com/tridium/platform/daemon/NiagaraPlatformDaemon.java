// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.platform.daemon;

import java.io.File;
import java.util.ArrayList;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BLocalDaemonPlatform;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.naming.BLocalHost;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.platform.StationManager;
import javax.baja.sys.Sys;

/**
 * The platform daemon of the host of a daemon session. Of the local host it lists the station
 * folders under the home's "stations" folder that hold a config.bog.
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
   * The platform model of the host (the local host only).
   */
  public BDaemonPlatform getDaemonPlatform(DaemonSessionTaskListener listener)
  {
    if (session.getHost() == BLocalHost.INSTANCE) return BLocalDaemonPlatform.getInstance();
    throw new IllegalStateException("No platform model of remote host " + session.getHost());
  }

  public StationManager getStationManager()
  {
    return new StationManager()
    {
      public RemoteStation[] getAllStations()
      {
        if (session.getHost() != BLocalHost.INSTANCE)
          throw new IllegalStateException("No station list of remote host " + session.getHost());
        ArrayList acc = new ArrayList();
        File[] dirs = new File(Sys.getBajaHome(), "stations").listFiles();
        if (dirs != null)
          for (int i=0; i<dirs.length; ++i)
            if (new File(dirs[i], "config.bog").isFile()) acc.add(new RemotePlatformStation(dirs[i].getName()));
        return (RemoteStation[])acc.toArray(new RemoteStation[acc.size()]);
      }
    };
  }

  private final BDaemonSession session;
  private final DaemonSessionTaskListener listener;
}
