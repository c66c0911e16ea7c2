package javax.baja.sys;

import java.security.InvalidParameterException;

import javax.baja.nre.util.Array;
import javax.baja.space.BComponentSpace;
import javax.baja.spy.SpyWriter;

/**
 * TypeSubscriber is used to register for and receive events
 * that occur to the attached types.  It uses a single component
 * space for event callbacks.
 * <p>
 * A TypeSubscriber can subscribe for events from any component
 * in the space which is an instance of a specific type.
 * 
 */
public abstract class TypeSubscriber
{     

////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////

  /**
   * Return if this subscriber is currently subscribed to
   * given type.
   */
  public final synchronized boolean isSubscribed(Type type)
  {
    // contains is a linear scan over the type array.
    return subscriptions.contains(type);
  }
  
  /**
   * Return if this subscriber is currently subscribed to
   * all types in the given array.
   */
  public final synchronized boolean isSubscribed(Type[] type)
  {
    for(int i=0; i<type.length; ++i)
      if (!isSubscribed(type[i]))
        return false;
    return true;
  }  
  
  /**
   * Get the number of subscriptions for this subscriber.
   */
  public final int getSubscriptionCount()
  {
    return subscriptions.size();
  }  

  /**
   * Get an array of all of the current subscriptions
   * for this subscriber.
   */
  public final synchronized Type[] getSubscriptions()
  {
    // The backing array may be longer than size, so only the first size entries are copied.
    Type[] all = (Type[])subscriptions.array();
    Type[] ret = new Type[subscriptions.size()];
    System.arraycopy(all, 0, ret, 0, subscriptions.size());
    return ret;
  }

  /**
   * Subscribe to the specified type for
   * the currently enabled event mask.
   * @param type must inherit from BComponent
   */
  public final synchronized void subscribe(Type type, Context cx)
  { 
    // Rejects non-component types up front, before any space or list change.
    if (!type.is(BComponent.TYPE))
      throw new InvalidParameterException(type + " is not a BComponent type"); 
    subscribe(new Type[] { type }, cx);
  }

  /**
   * Subscribe to the specified array of types for
   * the currently enabled event mask.
   * @param type each type must inherit from BComponent
   */
  public final synchronized void subscribe(Type[] type, Context cx)
  {  
    // The whole array is validated first, so one bad type throws before anything is subscribed.
    if (type.length == 0) return;
    for(int i=0; i<type.length; ++i)
      if (!type[i].is(BComponent.TYPE))
        throw new InvalidParameterException(type[i] + " is not a BComponent type"); 

    // The space receives the whole array, including types already subscribed.
    updateSpaceSubscription(type, true);
    
    for(int i=0; i<type.length; ++i)
    {
      // Duplicates, whether within the array or already present, are recorded and announced only
      // once.
      if (subscriptions.contains(type[i]))
        continue;
      subscriptions.add(type[i]);
    
      try { subscribed(type[i], cx); } catch(Throwable e) { e.printStackTrace(); }
    }
  }

  /**
   * Unsubscribe from the specified type.  
   */
  public final synchronized void unsubscribe(Type type)
  {
    unsubscribe(type, null);
  }

  /**
   * Unsubscribe from the specified type.  
   */
  public final synchronized void unsubscribe(Type type, Context cx)
  {
    unsubscribe(new Type[] { type }, cx);
  }  
  
  /**
   * Unsubscribe from an array of types of the given subclass of BComponent.
   */
  public final synchronized void unsubscribe(Type[] type, Context cx)
  {
    if (type.length == 0) return;
    // The space is told first; types never subscribed are still passed to it and still get the
    // unsubscribed callback.
    updateSpaceSubscription(type, false);
    
    for(int i=0; i<type.length; ++i)
    {
      // Removing a type that is absent is harmless.
      subscriptions.remove(type[i]);
      try
      {
        unsubscribed(type[i], cx);
      }
      catch(Throwable e) { e.printStackTrace(); }
    }
  }  
  public final synchronized void unsubscribeAll()
  {
    unsubscribe(getSubscriptions(), null);
  } 

////////////////////////////////////////////////////////////////
// Space Subscription
////////////////////////////////////////////////////////////////
  
  /**
   * Update the subscription with the space.
   */
  private final void updateSpaceSubscription(Type[] type, boolean b)
  {
    // With a null space, subscriptions are tracked only locally.
    if (space != null)
    {
      if (b) 
        space.subscribe(type, this);
      else
        space.unsubscribe(type, this);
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
  public final synchronized void setMask(BComponentEventMask m)
  {
    mask = m;
    // A mask change is pushed to the space only when there is something to update.
    if (space != null && subscriptions.size() > 0)
      space.updateSubscription(getSubscriptions(), this);
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////  
 
  /**
   * Callback that is invoked when an component event
   * occurs for a component that we are subscribing to.
   * This method must be implemented by subclasses.
   */
  public abstract void event(BComponentEvent event);
  
  /**
   * Called with type has successfuly been subscribed.
   * Default implementation is a no-op.
   */
  protected void subscribed(Type type, Context cx)
  {
  }

  /**
   * Called with type has successfuly been unsubscribed.
   * Default implementation is a no-op.
   */
  protected void unsubscribed(Type type, Context cx)
  {
  }

  /**
   * @spy Current subscription list
   */
  public void spy(SpyWriter out)
  {
    out.startTable(true);
    Type[] types = getSubscriptions();
    out.trTitle("Subscriptions (" + types.length + " Types)", 1);
    for(int i=0; i<types.length; ++i)
    {
      out.tr(types[i].getTypeSpec().toString());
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
      return array ? cls : cls.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      String msg = e.getMessage();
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
    // Array needs the element class for typed array() results, which getSubscriptions casts to
    // Type[].
    subscriptions = new Array(typeClass != null ? typeClass : (typeClass = classForName("[Ljavax.baja.sys.Type;", false)));
    // By default only events on the component itself are delivered.
    mask = BComponentEventMask.SELF_EVENTS;
  }
  
  public TypeSubscriber(BComponentSpace space)
  {
    initialize();
    // The space is fixed for the subscriber's lifetime and may be null.
    this.space = space;
  }

////////////////////////////////////////////////////////////////
// Subscriptions
////////////////////////////////////////////////////////////////
  
  private BComponentSpace space;
  private Array subscriptions;   // <Type>
  private BComponentEventMask mask;
  static Class typeClass; // for reflection
  
}
