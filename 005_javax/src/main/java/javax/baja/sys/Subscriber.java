package javax.baja.sys;

import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.util.ObjectUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.baja.naming.BOrd;
import javax.baja.naming.BatchResolve;
import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;

/**
 * Subscriber is used to attach to BComponents and receive events
 * that occur to the attached components. 
 *
 */
public abstract class Subscriber
{

////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////

  /**
   * Return if this subscriber is currently subscribed to
   * given component.
   */ 
  public final synchronized boolean isSubscribed(BComponent c)
  {
    // The map is keyed by the component itself, so lookup uses the component's equals and
    // hashCode.
    return subscriptions.get(c) != null;
  }

  /**
   * Return if this subscriber is currently subscribed to
   * all the components in the given array.
   */ 
  public final synchronized boolean isSubscribed(BComponent[] c)
  {
    // An empty array returns true, since no component fails the check.
    for(int i=0; i<c.length; ++i)
      if (subscriptions.get(c[i]) == null)
        return false;
    return true;
  }
  
  /**
   * Return the number of subscriptions for this subscriber  
   */
  public final int getSubscriptionCount()
  {
    // Not synchronized, so a concurrent subscribe may or may not be reflected in the count.
    return subscriptions.size();
  }  


  /**
   * Get an array of all of the current subscriptions
   * for this subscriber.
   */   
  public final synchronized BComponent[] getSubscriptions()
  {
    Collection values = subscriptions.values();
    // Returns a fresh snapshot, so callers may unsubscribe while iterating it.
    return (BComponent[])values.toArray(new BComponent[values.size()]);
  }

  /**
   * Subscribe to the specified component for
   * the currently enabled event mask.  Subscriptions
   * for this Subscriber are maintained as strong 
   * references.
   */
  public final synchronized void subscribe(BComponent c)
  {
    subscribe(c, 0, null);
  }

  /**
   * Subscribe to the specified component for
   * the currently enabled event mask and the
   * specified number of children.  The given component
   * and all the children decendants as specified by 
   * levels will have the same mask as this method.
   */
  public final synchronized void subscribe(BComponent c, int levels)
  {
    subscribe(c, levels, null);
  }  

  /**
   * Subscribe to the specified component for
   * the currently enabled event mask and the
   * specified number of children.  The given component
   * and all the children decendants as specified by 
   * levels will have the same mask as this method.
   */
  public final synchronized void subscribe(BComponent c, int levels, Context cx)
  {
    subscribe(new BComponent[] { c }, levels, cx);
  } 
  
  /**
   * Subscribe to an array of components.  All
   * components get the same mask and depth.
   */
  public final synchronized void subscribe(BComponent[] c, int levels, Context cx)
  {
    // An empty array returns early, before any pending flags or space callbacks.
    if (c.length == 0) return;
    try
    {
      // Only components not yet subscribed are marked pending, before the space is told, so the
      // slot map can recognise this subscriber while the subscription is in flight.
      int i;
      for(i=0; i<c.length; ++i)
        if (subscriptions.get(c[i]) == null)
          ((ComponentSlotMap)c[i].getSlotMap()).setPendingSubscribe(this);
  
      // The space is told before the local map is updated; every component is passed on subscribe,
      // even those already held.
      updateSpaceSubscription(c, true, levels);
  
      doSubscribe(c, levels, cx);
    }
    finally
    {
      // Pending marks are cleared in finally, even when the space or doSubscribe throws, so no
      // component stays pending.
      for(int i=0; i<c.length; ++i)
        ((ComponentSlotMap)c[i].getSlotMap()).clearPendingSubscribe(this);
    }
  }  
  
  /**
   * Subscribe to a batch of BOrd's. All components get the same
   * mask and depth.
   */
  public final BComponent[] subscribe(BComponentSpace space, BOrd[] ord, int levels, Context cx)
  {
    // Each ord is resolved in order, so c[i] corresponds to ord[i]; a failed resolution may throw,
    // and the returned array is the same one subscribed.
    BatchResolve br = new BatchResolve(ord);
    br = br.resolve(space, cx);
    BComponent[] c = new BComponent[ord.length];
    for(int i=0; i<c.length; ++i)
      c[i] = (BComponent)br.get(i);
    subscribe(c, levels, cx);
    return c;
  }

  /**
   * Do subscribe on the specified array of components.  
   * All components get the same mask and depth.
   */
  private final void doSubscribe(BComponent[] comps, int levels, Context cx)
  {
    for(int i=0; i<comps.length; ++i)
      doSubscribe(comps[i], levels, cx);
  }      
  
  /**
   * Perform the actual subscription for one component
   * and its children down to the given number of levels.
   */
  private final void doSubscribe(BComponent c, int levels, Context cx)
  {
    // A repeat subscribe does not register twice with the slot map, but subscribed still fires and
    // children are still walked.
    if (subscriptions.get(c) == null) 
    {
      subscriptions.put(c, c);
      ((ComponentSlotMap)c.getSlotMap()).subscribe(this);
    }
    
    // A failing callback is printed and swallowed, so one bad override cannot stop the rest of the
    // batch or the child walk.
    try { subscribed(c, cx); } catch(Throwable e) { e.printStackTrace(); }

    // levels counts remaining depth: 0 subscribes only c, and 2 also covers children and
    // grandchildren.
    if (levels > 0) 
    {
      // Slots are loaded first so that getChildComponents sees the full child list.
      c.loadSlots();
      BComponent[] kids = c.getChildComponents();
      for(int i=0; i<kids.length; ++i)
        doSubscribe(kids[i], levels-1, cx);
    }
  }

  /**
   * Unsubscribe from the specified component.  
   */
  public final synchronized void unsubscribe(BComponent c)
  {
    unsubscribe(c, null);
  }

  /**
   * Unsubscribe from the specified component.  
   */
  public final synchronized void unsubscribe(BComponent c, Context cx)
  {
    unsubscribe(new BComponent[] { c }, cx);
  }  
  
  /**
   * Unsubscribe from the array of components.
   */
  public final synchronized void unsubscribe(BComponent[] c, Context cx)
  {
    // An empty array is a no-op.
    if (c.length == 0) return;  
    doUnsubscribe(c, cx);
  }

  public final synchronized void unsubscribeAll()
  {
    // Works on a snapshot, so removing entries during the walk is fine.
    unsubscribe(getSubscriptions(), null);
  }

  /**
   * Perform the actual unsubscription for an array
   * of components.
   */
  private final void doUnsubscribe(BComponent[] c, Context cx)
  {
    for(int i=0; i<c.length; ++i)
    {
      // Components never subscribed are skipped here, but they are still passed to the space check
      // and unsubscribed callbacks below.
      if (isSubscribed(c[i]))
      {
        subscriptions.remove(c[i]);
        ((ComponentSlotMap)c[i].getSlotMap()).unsubscribe(this);
      }
    }
    
    // This runs after the local removal, so comp.isSubscribed() reflects whether any other
    // subscriber still holds it.
    updateSpaceSubscription(c, false, 0);
    
    for(int i=0; i<c.length; ++i)
    {
      try
      {
        unsubscribed(c[i], cx);
      }
      catch(Throwable e) { e.printStackTrace(); }
    }
  }
  
  /**
   * Update the subscription with the space. On unsubscribe
   * only components that are no longer subscribed at all
   * are passed to their space.
   */
  private final void updateSpaceSubscription(BComponent[] c, boolean sub, int levels)
  {
    // build up subscribe arrays for each space
    HashMap map = new HashMap();
    for(int i=0; i<c.length; ++i)
    {
      BComponent comp = c[i];
      
      // On unsubscribe a component still held by another subscriber is left with its space.
      if (sub || !comp.isSubscribed())
      {
        BComponentSpace space = comp.getComponentSpace();
  
        Array array = (Array)map.get(space);
        // The array element class is resolved once and cached in the static field.
        if (array == null) 
          map.put(space, array = new Array(componentClass != null? componentClass : (componentClass = classForName("[Ljavax.baja.sys.BComponent;", false))));
        array.add(comp);      
      }
    }
    
    // iter map subscribing into spaces
    for(Iterator it = map.keySet().iterator(); it.hasNext(); )
    {
      BComponentSpace space = (BComponentSpace)it.next();
      // A null-space group is built up but never sent anywhere.
      if (space == null) continue; // components without a space
      Array array = (Array)map.get(space);
      // One callback per space, so components spread across several spaces produce several calls.
      if (sub)
        space.getSubscribeCallbacks().subscribe((BComponent[])array.trim(), levels);
      else
        space.getSubscribeCallbacks().unsubscribe((BComponent[])array.trim());
    }    
  }
  
  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  /**
   * Return the current event mask for this subscriber
   */
  public final BComponentEventMask getMask()
  {
    return mask;
  }

  /**
   * Set the current event mask for this subscriber
   */
  public final void setMask(BComponentEventMask m)
  {
    // Not synchronized, and unlike the type subscriber it does not push the new mask to any space.
    mask = m;
  }  
  
////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////   
 
  /**
   * Callback that is invoked when an component event
   * occurs for a component that we are subscribing to.
   */
  public abstract void event(BComponentEvent event);
  
  /**
   * Called with component has successfuly been subscribed.
   * Default implementation is no-op.
   */
  protected void subscribed(BComponent c, Context cx)
  {
  }

  /**
   * Called with component has successfuly been unsubscribed.
   * Default implementation is no-op.
   */
  protected void unsubscribed(BComponent c, Context cx)
  {
  }

////////////////////////////////////////////////////////////////
// Run-time
////////////////////////////////////////////////////////////////  
  
  /**
   * Monitor subscription for GC - test all the current
   * subscriptions and if not mounted, unsubscribe.
   */
  public synchronized void gc()
  {
    // count is tallied but never returned.
    int count = 0;

    BComponent[] comps = getSubscriptions();
    for(int i=0; i<comps.length; ++i)
    {
      // Iterates a snapshot, so unsubscribing inside the loop is allowed.
      if (comps[i].isMounted()) continue;
      unsubscribe(comps[i], null);
      count++;
    }
  }   
  
  /**
   * @spy Current subscription list
   */
  public void spy(SpyWriter out)
  {
    out.startTable(true);
    BComponent[] comps = getSubscriptions();
    out.trTitle("Subscriptions (" + comps.length + " Components)", 1);
    for(int i=0; i<comps.length; ++i)
    {
      out.tr("<a href='"+ObjectUtil.toSpyRelative(comps[i])+"'>"+comps[i].toPathString()+"</a>");
    }
    out.endTable();
  }    

  
////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////
  
  static Class classForName(String name, boolean array)
  {
    try
    {
      Class cls = Class.forName(name);
      // With array false the name must denote an array class, and its element class is returned;
      // for example "[Ljavax.baja.sys.BComponent;" yields BComponent.
      return array ? cls : cls.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
      // A missing class is turned into an Error, so callers cannot catch it as a checked
      // exception.
      throw new NoClassDefFoundError(msg);
    }
  }  

////////////////////////////////////////////////////////////////
// Instance Startup
////////////////////////////////////////////////////////////////
  
  /**
   * Initialize instance data
   */
  private final void initialize()
  {
    subscriptions = new HashMap();
    // By default only property events are delivered.
    mask = BComponentEventMask.PROPERTY_EVENTS;
  }
  
  public Subscriber()
  {
    initialize();
  }

//////////////////////////////////////////////////////////////////////////
// Subscriptions
//////////////////////////////////////////////////////////////////////////
  
  private HashMap subscriptions;   // <BComponent, BComponent>
  private BComponentEventMask mask;
  /**
   * The cache is shared across all instances; a race just resolves the same class twice.
   */
  static Class componentClass;  // for reflection
  
}
