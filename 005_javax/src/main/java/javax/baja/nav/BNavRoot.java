/*
 * Holds the single top node of the nav tree, reached through the "root:" ord, and serves as the
 * hub for nav events. Containers pass their add, remove and reorder events here, and fireNavEvent
 * hands each one to every registered listener. Listeners are kept in one list guarded by its own
 * lock, and dispatch works on a copied snapshot. Class setup creates the instance and then adds
 * the local host as its first child.
 */
package javax.baja.nav;

import java.util.ArrayList;

import javax.baja.log.Log;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.LexiconText;

/**
 * BNavRoot is the root container of the nav name space.
 */
public final class 
  BNavRoot 
  extends BNavContainer
{ 
////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  private BNavRoot()
  {
    super("root", LexiconText.make("baja", "nav.root"));
    // This must run after the super call, because BNavContainer does not create the listener list.
    initFields();
  }
  
////////////////////////////////////////////////////////////////
// BINavNode
////////////////////////////////////////////////////////////////

  /**
   * The BNavRoot TYPE.
   */   
  public static final Type TYPE = Sys.loadType(BNavRoot.class);;

  // look up the local host name during class initialization
  static { BLocalHost.INSTANCE.getHostname(); }

  public final Type getType() { return TYPE; }
    
  public final BOrd getNavOrd()
  {
    return BRootScheme.ORD; 
  }

////////////////////////////////////////////////////////////////
// Listeners
////////////////////////////////////////////////////////////////
    
  /**
   * Get the current listeners.
   */
  public final NavListener[] getNavListeners()
  {
    synchronized(listeners)
    {
      // Returns a copy so that callers can iterate over it without holding the lock.
      return (NavListener[])listeners.toArray(new NavListener[listeners.size()]);
    }
  }
  
  /**
   * Add a listener.
   */    
  public final void addNavListener(NavListener listener)
  {
    synchronized(listeners)
    {
      // Compares by identity, so registering the same listener twice keeps a single entry.
      for(int i=0; i<listeners.size(); i++)
        if (listeners.get(i) == listener) 
          return;
      listeners.add(listener);
    }
  }

  /**
   * Remove a listener.
   */    
  public final void removeNavListener(NavListener listener)
  {
    synchronized(listeners)
    {
      // Stops at the first identity match; a listener that is not registered is ignored.
      for(int i=0; i<listeners.size(); i++)
        if (listeners.get(i) == listener)
        {
          listeners.remove(i);
          return;
        }
    }
  }
  
  /**
   * Fire a navigation event to all listeners.
   */    
  public final void fireNavEvent(NavEvent event)
  {
    if (eventLogger.isTraceOn()) 
      eventLogger.trace(event.toString());

    // Dispatch uses the snapshot, so a listener that adds or removes listeners during an event
    // does not disturb this loop; those changes take effect from the next event.
    NavListener[] listeners = getNavListeners();
    for(int i=0; i<listeners.length; i++)                    
      try
      {
        // Any throwable from one listener is printed and skipped, so the remaining listeners still
        // receive the event.
        listeners[i].navEvent(event);
      }
      catch(Throwable e) { e.printStackTrace(); }
  }

  /**
   * Declared before INSTANCE, so it is already set when the static block adds the local host and
   * fires the first event through fireNavEvent.
   */
  static final Log eventLogger = Log.getLog("nav.event");

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  public final BIcon getIcon()
  {
    return icon;
  }
  
  /**
   * Shared by every call, since BNavRoot has exactly one instance.
   */
  private static final BIcon icon = BIcon.std("planet.png");
  
////////////////////////////////////////////////////////////////
// Spy
////////////////////////////////////////////////////////////////

  /**
   * Spy out the root object.
   */
  public final void spy(SpyWriter out) throws Exception
  {
    super.spy(out);

    // listeners
    NavListener[] ls = getNavListeners();
    // The table is written even when no listeners are registered.
    out.startTable(false);
    out.trTitle("Listeners", 1);
    for(int i=0; i<ls.length; i++)
      out.tr(ls[i]);
    out.endTable();
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static final BNavRoot INSTANCE = new BNavRoot();

  // the local host is the first child of the nav tree ("root:" -> "local:")
  static { INSTANCE.addNavChild(BLocalHost.INSTANCE); }
    
  private final void initFields()                     
  {
    listeners = new ArrayList();
  }

  ArrayList listeners;
}
