package com.tridium.platDaemon.ui;

import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.platDaemon.SessionSurrogates;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;

import javax.baja.log.Log;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;
import javax.baja.workbench.view.BWbView;

/**
 * BDaemonSessionView is the base of the views of a platform daemon session: it connects the
 * session it is loaded with, and gives its subclasses the session, the platform behind it and
 * the daemon's applications (stations).
 */
public abstract class BDaemonSessionView
  extends BWbView
  implements DaemonSessionTaskListener
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaemonSessionView.class);

  public static final Lexicon lexicon = Lexicon.make("platDaemon");
  public static final Log log = Log.getLog("platDaemon");

  public Lexicon getLexicon() { return lexicon; }

  /** Connects the session and loads it into the view. */
  protected void doLoadValue(BObject value, Context cx)
    throws Exception
  {
    // The value must be a BDaemonSession, or the cast throws before anything is loaded.
    session = (BDaemonSession)value;
    // The subclasses read the daemon in doLoadSession, so the session has to be connected first.
    if (!session.isConnected()) session.connect();
    // Forgets the applications of any session loaded before. This has to happen before
    // doLoadSession, because subclasses call getAppSurrogates() there.
    surrogates = null;
    doLoadSession(session, cx);
  }

  /** Fills the view from the session. */
  protected abstract void doLoadSession(BDaemonSession session, Context cx)
    throws Exception;

  public BDaemonSession getDaemonSession() { return session; }

  /** The platform of the session's host. */
  public BRemoteDaemonPlatform getDaemonPlatform() { return BRemoteDaemonPlatform.make(session, null); }

  /** The applications (stations) of the host, read once until reset. */
  public synchronized BAppSurrogate[] getAppSurrogates()
    throws Exception
  {
    // Each read goes through a new SessionSurrogates, so the only array kept is this view's. It
    // stays until resetAppSurrogates().
    if (surrogates == null) surrogates = new SessionSurrogates(session).getAll();
    return surrogates;
  }

  /** Forgets the applications read: the next use reads them again. */
  public synchronized void resetAppSurrogates() { surrogates = null; }

  /** The station of the name, read again first if asked; null where the daemon has none. */
  public BStationSurrogate getStationSurrogate(String name, boolean reload)
    throws Exception
  {
    // Resetting first makes the search below read the daemon again.
    if (reload) resetAppSurrogates();
    BAppSurrogate[] apps = getAppSurrogates();
    for (int i=0; i<apps.length; ++i)
      if (apps[i] instanceof BStationSurrogate && ((BStationSurrogate)apps[i]).getStationName().equals(name)) return (BStationSurrogate)apps[i];
    return null;
  }

  /** The tasks the view's work runs on the daemon are shown by its task handler. */
  public void taskStarted(DaemonSessionTask task) { taskHandler().taskStarted(task); }
  public void taskUpdated(DaemonSessionTask task) { taskHandler().taskUpdated(task); }
  public void taskFinished(DaemonSessionTask task) { taskHandler().taskFinished(task); }
  public boolean isCancelEnabled() { return taskHandler().isCancelEnabled(); }

  /**
   * Made on the first task event. Synchronized so that only one handler is ever made.
   */
  private synchronized DaemonSessionTaskHandler taskHandler()
  {
    if (taskHandler == null) taskHandler = new DaemonSessionTaskHandler(this);
    return taskHandler;
  }

  /** Stops reading the session again periodically (the view reads it when loaded). */
  public void stopRefreshTimer() {}

  private BDaemonSession session;
  private BAppSurrogate[] surrogates;
  private DaemonSessionTaskHandler taskHandler;
}
