package com.tridium.platform.daemon;

import java.util.ArrayList;
import java.util.List;

import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BAppSurrogate is an application of a host (a station) as its platform daemon manages it:
 * its state and start settings, and the requests to start, stop, restart and kill it, which
 * go through the daemon session.
 */
public abstract class BAppSurrogate
  extends BComponent
{
  public static final Property appStatus = newProperty(0, BStationStatus.unknown, null);
  public BStationStatus getAppStatus() { return (BStationStatus)get(appStatus); }
  public void setAppStatus(BStationStatus v) { set(appStatus, v, null); }

  public static final Property isAutoStart = newProperty(0, true, null);
  public boolean getIsAutoStart() { return getBoolean(isAutoStart); }
  public void setIsAutoStart(boolean v) { setBoolean(isAutoStart, v, null); }

  public static final Property isAutoRestart = newProperty(0, true, null);
  public boolean getIsAutoRestart() { return getBoolean(isAutoRestart); }
  public void setIsAutoRestart(boolean v) { setBoolean(isAutoRestart, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppSurrogate.class);

  /** The name of the application. */
  public abstract String getAppName();

  public BDaemonSession getDaemonSession() { return session; }

  void setDaemonSession(BDaemonSession session) { this.session = session; }

  public boolean isAppRunning() { return getAppStatus() == BStationStatus.running; }

  public boolean isAppStopped()
  {
    BStationStatus s = getAppStatus();
    return s == BStationStatus.idle || s == BStationStatus.failed || s == BStationStatus.halted;
  }

  /** Does the daemon restart the application when it fails? */
  public boolean isRestartEnabled() { return getIsAutoRestart(); }

  /** Sends the start settings to the daemon. */
  public void updateSettings(boolean autoStart, boolean autoRestart)
    throws Exception
  {
    setIsAutoStart(autoStart);
    setIsAutoRestart(autoRestart);
    session.sendMessage(new com.tridium.platform.daemon.message.UpdateStationMessage(getAppName(), false, autoStart, autoRestart, true));
  }

  /** Reads the application's state and start settings from the daemon again. */
  public void poll()
    throws Exception
  {
    BAppSurrogate[] all = makeAll(getType(), session);
    for (int i=0; i<all.length; ++i)
      if (all[i].getAppName().equals(getAppName()))
      {
        setAppStatus(all[i].getAppStatus());
        setIsAutoStart(all[i].getIsAutoStart());
        setIsAutoRestart(all[i].getIsAutoRestart());
        return;
      }
    setAppStatus(BStationStatus.unknown);
  }

  public abstract void startAppAsync() throws Exception;
  public abstract void stopAppAsync() throws Exception;
  public abstract void restartAppAsync() throws Exception;
  public abstract void killAppAsync() throws Exception;

  public String toString(Context cx) { return getAppName(); }

  /** The applications that the daemon reports, those of the type given (null: all). */
  public static BAppSurrogate[] makeAll(Type type, BDaemonSession session)
    throws Exception
  {
    List acc = new ArrayList();
    if (type == null || type.is(BStationSurrogate.TYPE))
    {
      XElem[] x = session.sendMessage("stations").elems("station");
      for (int i=0; i<x.length; ++i) acc.add(BStationSurrogate.make(session, x[i]));
    }
    return (BAppSurrogate[])acc.toArray(new BAppSurrogate[acc.size()]);
  }

  /**
   * Stops every running application of the host but those of the type to leave running (null:
   * none), telling the listener; returns those it stopped.
   */
  public static BAppSurrogate[] stopAllApps(BDaemonSession session, Type leaveRunning, ICancelHint hint, DaemonSessionTaskListener listener)
    throws Exception
  {
    BAppSurrogate[] apps = makeAll(null, session);
    List stopped = new ArrayList();
    for (int i=0; i<apps.length; ++i)
    {
      if (hint != null && hint.isCanceled()) throw new ICancelHint.CanceledException();
      if (apps[i].isAppStopped() || (leaveRunning != null && apps[i].getType().is(leaveRunning))) continue;
      apps[i].stopAppAsync();
      stopped.add(apps[i]);
    }
    return (BAppSurrogate[])stopped.toArray(new BAppSurrogate[stopped.size()]);
  }

  private BDaemonSession session;
}
