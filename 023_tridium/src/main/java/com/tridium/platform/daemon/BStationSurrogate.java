package com.tridium.platform.daemon;

import com.tridium.platform.daemon.message.UpdateStationMessage;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationSurrogate is a station as the platform daemon manages it: its start settings, and
 * the requests to stop, start and restart it, which go through the daemon session.
 */
public class BStationSurrogate
  extends BComponent
{
  public static final Property stationName = newProperty(0, "", null);
  public static final Property isAutoStart = newProperty(0, true, null);
  public static final Property isAutoRestart = newProperty(0, true, null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }
  public boolean getIsAutoStart() { return getBoolean(isAutoStart); }
  public void setIsAutoStart(boolean v) { setBoolean(isAutoStart, v, null); }
  public boolean getIsAutoRestart() { return getBoolean(isAutoRestart); }
  public void setIsAutoRestart(boolean v) { setBoolean(isAutoRestart, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSurrogate.class);

  public static BStationSurrogate make(BDaemonSession session, String name)
  {
    if (name == null) return null;
    BStationSurrogate s = new BStationSurrogate();
    s.session = session;
    s.setStationName(name);
    return s;
  }

  /** A station restarts itself when the daemon may restart it. */
  /** Whether the daemon of the session lists a station whose status is running. */
  public static boolean isAnyStationRunning(BDaemonSession session)
    throws Exception
  {
    javax.baja.xml.XElem[] s = session.sendMessage("stations").elems("station");
    for (int i=0; i<s.length; ++i)
      if ("running".equalsIgnoreCase(s[i].get("status", ""))) return true;
    return false;
  }

  public boolean isRestartEnabled() { return getIsAutoRestart(); }

  public void stopStation(Context cx, Object listener)
    throws Exception
  {
    session.sendMessage(new UpdateStationMessage(getStationName(), false, false, getIsAutoRestart(), false));
  }

  public void startStationAsync()
    throws Exception
  {
    session.sendMessage(new UpdateStationMessage(getStationName(), false, true, getIsAutoRestart(), false));
  }

  public void restartStationAsync(boolean force)
    throws Exception
  {
    session.sendMessage(new UpdateStationMessage(getStationName(), false, true, true, force));
  }

  private BDaemonSession session;
}
