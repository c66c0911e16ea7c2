package com.tridium.platform.daemon;

import java.io.InputStream;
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

  /** Does the application take messages from the daemon (a running station does once started)? */
  public static final Property isAcceptingMessages = newProperty(0, false, null);
  public boolean getIsAcceptingMessages() { return getBoolean(isAcceptingMessages); }
  public void setIsAcceptingMessages(boolean v) { setBoolean(isAcceptingMessages, v, null); }

  /** The size in bytes of the daemon's buffer of the application's output, and of its file. */
  public static final Property logBufferSize = newProperty(0, 0, null);
  public int getLogBufferSize() { return getInt(logBufferSize); }
  public void setLogBufferSize(int v) { setInt(logBufferSize, v, null); }
  public static final Property logBufferFileSize = newProperty(0, 0, null);
  public int getLogBufferFileSize() { return getInt(logBufferFileSize); }
  public void setLogBufferFileSize(int v) { setInt(logBufferFileSize, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAppSurrogate.class);

  /** How long a read of an output stream of the daemon waits (ms; setting niagara.daemonsession.streamtimeout). */
  public static int STREAM_TIMEOUT_MILLIS = Integer.getInteger("niagara.daemonsession.streamtimeout", 500).intValue();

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
        setIsAcceptingMessages(all[i].getIsAcceptingMessages());
        setLogBufferSize(all[i].getLogBufferSize());
        setLogBufferFileSize(all[i].getLogBufferFileSize());
        return;
      }
    setAppStatus(BStationStatus.unknown);
  }

  /** Has the daemon keep that much of the application's output, in its buffer and its file. */
  public void updateLogBufferSize(int bufferSize, int fileSize)
    throws Exception
  {
    session.sendMessage("setlogbuffersize?name=" + java.net.URLEncoder.encode(getAppName(), "UTF-8") + "&size=" + bufferSize + "&filesize=" + fileSize);
    setLogBufferSize(bufferSize);
    setLogBufferFileSize(fileSize);
  }

  /**
   * The application's output as the daemon keeps it, from its start or only what comes next
   * (updatesOnly), and then as it comes if following.
   */
  public InputStream getAppOutput(boolean follow, boolean updatesOnly)
    throws Exception
  {
    final String path = "getappoutput?name=" + java.net.URLEncoder.encode(getAppName(), "UTF-8") + "&follow=" + follow + "&updatesonly=" + updatesOnly;
    return ConsoleInputStream.make(session.openInputStream(new com.tridium.platform.daemon.message.DaemonMessage()
    {
      public String getMessageString() { return path; }
    }, STREAM_TIMEOUT_MILLIS));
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
