package com.tridium.platform.daemon;

import java.io.InputStream;

import com.tridium.platform.daemon.message.DeleteStationMessage;
import com.tridium.platform.daemon.message.UpdateStationMessage;

import javax.baja.platform.BStationStatus;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BStationSurrogate is a station as the platform daemon manages it: its start settings and
 * ports, and the requests to stop, start and restart it, which go through the daemon session.
 */
public class BStationSurrogate
  extends BAppSurrogate
{
  public static final Property stationName = newProperty(0, "", null);
  public static final Property foxPort = newProperty(0, -1, null);
  public static final Property foxsPort = newProperty(0, -1, null);
  public static final Property httpPort = newProperty(0, -1, null);
  public static final Property httpsPort = newProperty(0, -1, null);

  public String getStationName() { return getString(stationName); }
  public void setStationName(String v) { setString(stationName, v, null); }
  public int getFoxPort() { return getInt(foxPort); }
  public void setFoxPort(int v) { setInt(foxPort, v, null); }
  public int getFoxsPort() { return getInt(foxsPort); }
  public void setFoxsPort(int v) { setInt(foxsPort, v, null); }
  public int getHttpPort() { return getInt(httpPort); }
  public void setHttpPort(int v) { setInt(httpPort, v, null); }
  public int getHttpsPort() { return getInt(httpsPort); }
  public void setHttpsPort(int v) { setInt(httpsPort, v, null); }

  /** Station settings the daemon reports (none from its stand-in). */
  public static final Property isAcceptingMessages = newProperty(0, false, null);
  public boolean getIsAcceptingMessages() { return getBoolean(isAcceptingMessages); }
  public void setIsAcceptingMessages(boolean v) { setBoolean(isAcceptingMessages, v, null); }

  public static final Property logBufferSize = newProperty(0, 0, null);
  public int getLogBufferSize() { return getInt(logBufferSize); }
  public void setLogBufferSize(int v) { setInt(logBufferSize, v, null); }

  public static final Property logBufferFileSize = newProperty(0, 0, null);
  public int getLogBufferFileSize() { return getInt(logBufferFileSize); }
  public void setLogBufferFileSize(int v) { setInt(logBufferFileSize, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationSurrogate.class);

  public static BStationSurrogate make(BDaemonSession session, String name)
  {
    if (name == null) return null;
    BStationSurrogate s = new BStationSurrogate();
    s.setDaemonSession(session);
    s.setStationName(name);
    return s;
  }

  /** The station of a daemon's station element: name, state, start settings and ports. */
  static BStationSurrogate make(BDaemonSession session, XElem x)
  {
    BStationSurrogate s = make(session, x.get("name"));
    s.setAppStatus(BStationStatus.make(x.get("status", "idle")));
    s.setIsAutoStart(x.getb("autoStart", false));
    s.setIsAutoRestart(x.getb("autoRestart", false));
    s.setInt(foxPort, x.geti("foxPort", -1), null);
    s.setInt(foxsPort, x.geti("foxsPort", -1), null);
    s.setInt(httpPort, x.geti("httpPort", -1), null);
    s.setInt(httpsPort, x.geti("httpsPort", -1), null);
    s.setIsAcceptingMessages(x.getb("acceptingMessages", false));
    s.setLogBufferSize(x.geti("logBufferSize", 0));
    s.setLogBufferFileSize(x.geti("logBufferFileSize", 0));
    return s;
  }
  /** Whether the daemon of the session lists a station whose status is running. */
  public static boolean isAnyStationRunning(BDaemonSession session)
    throws Exception
  {
    javax.baja.xml.XElem[] s = session.sendMessage("stations").elems("station");
    for (int i=0; i<s.length; ++i)
      if ("running".equalsIgnoreCase(s[i].get("status", ""))) return true;
    return false;
  }

  /** A station restarts itself when the daemon may restart it. */
  public boolean isRestartEnabled() { return getIsAutoRestart(); }

  /** The stations that the daemon reports. */
  public static BStationSurrogate[] makeAll(BDaemonSession session)
    throws Exception
  {
    BAppSurrogate[] apps = makeAll(TYPE, session);
    BStationSurrogate[] s = new BStationSurrogate[apps.length];
    System.arraycopy(apps, 0, s, 0, apps.length);
    return s;
  }

  public String getAppName() { return getStationName(); }

  public BStationStatus getStationStatus() { return getAppStatus(); }

  public boolean isStationRunning() { return isAppRunning(); }

  /** Stop the station; the owner (a widget, a context or null) and listener are not used. */
  public void stopStation(Object owner, Object listener)
    throws Exception
  {
    getDaemonSession().sendMessage(new UpdateStationMessage(getStationName(), false, false, getIsAutoRestart(), false));
  }

  public void startStation(Object owner, Object listener)
    throws Exception
  {
    startStationAsync();
  }

  public void startStationAsync()
    throws Exception
  {
    getDaemonSession().sendMessage(new UpdateStationMessage(getStationName(), false, true, getIsAutoRestart(), false));
  }

  public void restartStationAsync(boolean force)
    throws Exception
  {
    getDaemonSession().sendMessage(new UpdateStationMessage(getStationName(), false, true, true, force));
  }

  /** Stops the station and has the daemon forget it and delete its folder. */
  public void deleteStation(Context cx, Object listener)
    throws Exception
  {
    getDaemonSession().sendMessage(new DeleteStationMessage(getStationName()));
  }

  public void startAppAsync() throws Exception { startStationAsync(); }
  public void stopAppAsync() throws Exception { stopStation(null, null); }
  public void restartAppAsync() throws Exception { restartStationAsync(false); }
  public void killAppAsync() throws Exception { killStationAsync(); }

////////////////////////////////////////////////////////////////
// Station commands and output, through the daemon
////////////////////////////////////////////////////////////////

  /** How long a read of the station's output waits for more (a follow goes on after it times out). */
  public static final int STREAM_TIMEOUT_MILLIS = 5000;

  /** Has the daemon have the station save itself; the owner and listener are not used. */
  public void saveStation(Object owner, Object listener) throws Exception { saveStationAsync(); }
  public void saveStationAsync() throws Exception { stationCommand("savestation"); }
  public void stopStationAsync() throws Exception { stopStation(null, null); }
  public void killStation(Object owner, Object listener) throws Exception { killStationAsync(); }
  public void killStationAsync() throws Exception { stationCommand("killstation"); }
  public void restartStationAsync() throws Exception { restartStationAsync(false); }
  public void dumpThreads() throws Exception { stationCommand("dumpthreads"); }

  /** Sets the sizes of the station's output buffer (lines kept, and bytes of its file). */
  public void updateLogBufferSize(int size, int fileSize)
    throws Exception
  {
    stationCommand("updatestationlog?size=" + size + "&fileSize=" + fileSize);
  }

  /** The station's output as the daemon streams it (all of it, or only what comes from now on). */
  public InputStream getStationOutput(boolean follow, boolean updatesOnly)
    throws Exception
  {
    String q = "stationoutput?name=" + java.net.URLEncoder.encode(getStationName(), "UTF-8")
      + "&follow=" + follow + "&updatesOnly=" + updatesOnly;
    return ConsoleInputStream.make(getDaemonSession().openInputStream(message(q), STREAM_TIMEOUT_MILLIS));
  }

  private void stationCommand(String command)
    throws Exception
  {
    String q = command + (command.indexOf('?') < 0 ? "?" : "&") + "name=" + java.net.URLEncoder.encode(getStationName(), "UTF-8");
    getDaemonSession().sendMessage(message(q));
  }

  private static com.tridium.platform.daemon.message.DaemonMessage message(final String path)
  {
    return new com.tridium.platform.daemon.message.DaemonMessage() { public String getMessageString() { return path; } };
  }
}
