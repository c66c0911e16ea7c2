package com.tridium.workbench.nav;

import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;

/**
 * NavMonitor watches the nav events of the shell's process: it counts
 * them, logs them to the "workbench.nav" log at trace level, and hands
 * them on to the listeners added to it (so a shell part can follow nav
 * changes without registering on the nav root itself).
 */
public final class NavMonitor
  implements NavListener
{
  /**
   * Install the monitor on the nav root (once).
   */
  public static synchronized void init()
  {
    // A repeated init does nothing, so the root gets one listener; the lock covers the check and
    // the set.
    if (instance != null) return;
    instance = new NavMonitor();
    BNavRoot.INSTANCE.addNavListener(instance);
  }

  /**
   * Null until init has run.
   */
  public static NavMonitor getInstance() { return instance; }

  public void addListener(NavListener l)
  {
    synchronized(listeners) { listeners.add(l); }
  }

  public void removeListener(NavListener l)
  {
    synchronized(listeners) { listeners.remove(l); }
  }

  /**
   * How many nav events were seen.
   */
  public long getEventCount() { return count; }

  public void navEvent(NavEvent event)
  {
    // Every event is counted, even when no listener is added.
    ++count;
    if (log.isTraceOn()) log.trace(event.toString());
    NavListener[] ls;
    // A snapshot is taken under the lock so listeners can add or remove themselves during
    // dispatch, and none is called with the lock held.
    synchronized(listeners) { ls = (NavListener[])listeners.toArray(new NavListener[listeners.size()]); }
    // A listener that throws is printed and skipped; the rest still get the event.
    for(int i=0; i<ls.length; ++i)
      try { ls[i].navEvent(event); } catch(Throwable e) { e.printStackTrace(); }
  }

  private NavMonitor() {}

  static NavMonitor instance;
  static final Log log = Log.getLog("workbench.nav");
  private final ArrayList listeners = new ArrayList();
  private volatile long count;
}
