package javax.baja.sys;

import com.tridium.sys.Nre;
import com.tridium.sys.engine.EngineUtil;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.schema.NAction;
import com.tridium.sys.schema.NTopic;
import com.tridium.util.PxUtil;

import java.lang.reflect.Array;
import java.util.HashMap;

import javax.baja.agent.AgentInfo;
import javax.baja.agent.AgentList;
import javax.baja.agent.BAbstractPxView;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BICategorizable;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.registry.Registry;
import javax.baja.registry.TypeInfo;
import javax.baja.security.BIProtected;
import javax.baja.security.BPassword;
import javax.baja.security.BPermissions;
import javax.baja.security.BPermissionsMap;
import javax.baja.space.BComponentSpace;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.util.BConverter;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.IFuture;
import javax.baja.util.Lexicon;

/**
  * BComponent is the component base class.  The primary
  * distinction between a "complex" and a "component" is that
  * a component can be mounted in a component space.  Once a 
  * component is mounted, it's methods such as isRunning() and 
  * getHost() become valid.
  *
  * @see BComplex
  */
public class BComponent 
  extends BComplex
  implements BISpaceNode, BIProtected, BICategorizable, BIPropertyContainer
{

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
    * For id 404 the call is delegated to the session if it
    * is a BObject, otherwise null is returned.  All other ids
    * are handled by the super class.
    */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Only id 404 is handled here. When there is no session, or the session is not a BObject, the
    // result is null.
    if (id == 404)
    {
      BISession session = getSession();
      if (session != null && (session instanceof BObject))
      {
        return ((BObject)session).fw(id, a, b, c, d);
      }
      else
      {
        return null;
      }
    }
    else
    {
      return super.fw(id, a, b, c, d);
    }
  }
  
  /**
    * Get the handle associated with this component.
    */
  public Object getHandle()
  {
    return slotMap.getHandle();
  }

  /**
    * Get the slot path associated with this component.
    */
  public SlotPath getSlotPath()
  {
    return slotMap.getSlotPath();
  }
  
  /**
   * Clear the handles of this component and all of its descendants.
   * Component cannot be mounted.
   */
  public void clearHandles()
  { 
    // A mounted component's handles identify it in its space, so clearing them is refused while
    // mounted. The same rule applies down the whole tree, because each child is cleared by a
    // recursive call.
    if (isMounted()) throw new IllegalStateException("Component is mounted");
    ((ComponentSlotMap)slotMap).setHandle(null);
    BComponent[] child = getChildComponents();
    for(int i=0; i<child.length; ++i) child[i].clearHandles();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /** 
    * Return BComponent.TYPE
    */
  public Type getType() { return TYPE; }
  
  private static Class constantClass = loadClass("[Ljavax.baja.sys.BComponent;", false);

  /**
    * The type descriptor for the BComponent class.
    */
  public static final Type TYPE = Sys.loadType(constantClass);
  private static final BIcon icon = BIcon.std("object.png");

////////////////////////////////////////////////////////////////
// Lifecycle
////////////////////////////////////////////////////////////////

  /**
    * Start the component.
    *
    * @see #stop
    * @see #started
    * @see #stopped
    */
  public final void start() { slotMap.start(); }

  /**
    * Stop the component.
    *
    * @see #start
    * @see #started
    * @see #stopped
    */
  public final void stop() { slotMap.stop(); }

  /**
    * Return true if the component is currently running.
    *
    * @see #start
    * @see #stop
    */
  public final boolean isRunning() { return slotMap.isRunning(); }

  /**
    * Callback invoked when this component is started.
    *
    * @see #stopped
    */
  public void started() throws Exception {}

  /**
    * Callback invoked after the descendants of this
    * component have been started.
    *
    * @see #started
    */
  public void descendantsStarted() throws Exception {}

  /**
    * Callback invoked when this component is stopped.
    *
    * @see #started
    */
  public void stopped() throws Exception {}
 
  /**
    * Callback invoked after the descendants of this
    * component have been stopped.
    *
    * @see #stopped
    */
  public void descendantsStopped() throws Exception {}
  
  /**
    * Callback invoked when the station has been started.
    *
    * @see #started
    */
  public void stationStarted() throws Exception {}

  /**
    * Callback invoked when the station has reached steady state.
    */
  public void atSteadyState() throws Exception {}
  
  /**
    * Callback invoked when the clock is adjusted.
    */
  public void clockChanged(BRelTime delta) 
    throws Exception 
  {
  }

////////////////////////////////////////////////////////////////
// Subscription
////////////////////////////////////////////////////////////////

  /**
    * Return true if the component has been subscribed.
    *
    * @see #subscribed
    * @see #unsubscribed
    * @see #isPermanentlySubscribed
    */
  public final boolean isSubscribed() { return slotMap.isSubscribed(); }
  
  /**
    * Get an array of all active subscribers of the component.
    */
  public final Subscriber[] getSubscribers() { return slotMap.getSubscribers(); }

  /**
    * Callback when the component is subscribed.
    */
  public void subscribed() {}

  /**
    * Callback when the component is unsubscribed.
    */
  public void unsubscribed() {}

  /**
    * Return true if the component has a permanent subscription.
    *
    * @see #isSubscribed
    * @see #setPermanentlySubscribed
    */
  public final boolean isPermanentlySubscribed() { return slotMap.isPermanentlySubscribed(); }
  
  /**
    * Set if the component has a permanent subscription.
    *
    * @see #isSubscribed
    * @see #isPermanentlySubscribed
    */
  protected final void setPermanentlySubscribed(boolean x) { slotMap.setPermanentlySubscribed(x); }
  
////////////////////////////////////////////////////////////////
// Lease
////////////////////////////////////////////////////////////////

  /**
    * Get the lease expiration time.
    */
  public final long getLeaseExpiration()
  {
    return Nre.leaseManager.getLeaseExpiration(this); 
  }
  
  /**
    * Lease the component at priority 0 for the default lease time.
    */
  public final void lease() { lease(0, getDefaultLeaseTime()); }

  /**
    * Lease the component for the default lease time.
    *
    * @param priority priority of the lease.
    */
  public final void lease(int priority) { lease(priority, getDefaultLeaseTime()); }
  
  /**
    * Lease the component with a specific priority and lease time.
    *
    * @param priority priority of the lease.
    *
    * @param time of the lease in milliseconds.
    *
    * @see BComponentSpace#getDefaultLeaseTime
    */
  public final void lease(int priority, long time)
  { 
    Nre.leaseManager.lease(this, priority, time);
  }
  
  /**
    * Lease an array of components at the specified priority
    * using the default lease interval of the component space
    * of the first component.
    */
  public static void lease(BComponent[] comp, int priority)
  {
    // The default is 60000 ms, or 60 seconds. It is used when the array is null or empty, when the
    // first element is null, or when that element is in no component space.
    long leaseTime = 60000;
    if (comp != null && comp.length > 0 && comp[0] != null)       
    {
      // Only the first component's space decides the lease time for every element of the array.
      BComponentSpace space = comp[0].getComponentSpace();
      if (space != null) leaseTime = space.getDefaultLeaseTime();
    }
    lease(comp, priority, leaseTime);
  }
  
  /**
    * Lease an array of components at the specified priority
    * and lease interval.
    */
  public static void lease(BComponent[] comp, int priority, long leaseTime)
  {
    Nre.leaseManager.lease(comp, priority, leaseTime);
  }
  
  /**
    * Default lease time of the component space, or 60 seconds
    * if there is no space.
    */
  private final long getDefaultLeaseTime()
  {
    BComponentSpace space = getComponentSpace();
    if (space != null) return space.getDefaultLeaseTime();
    return 60000;
  }

////////////////////////////////////////////////////////////////
// Space
////////////////////////////////////////////////////////////////
  
  /**
    * Return true if the component is within a component
    * space and that space is mounted.
    */
  public final boolean isMounted()
  { 
    BComponentSpace space = getComponentSpace();
    if (space == null) return false;
    return space.isMounted();
  }
    
  /**
    * Get the host of the component space.
    * Return null if there is no component space.
    */
  public final BHost getHost()
  {
    BSpace space = getComponentSpace();
    if (space != null) return space.getHost();
    return null;
  }
  
  /**
    * Get the session of the component space.
    * Return null if there is no component space.
    */
  public final BISession getSession()
  {
    BSpace space = getComponentSpace();
    if (space != null) return space.getSession();
    return null;
  }
  
  /**
    * Get the component space which contains this component.
    *
    * @see #getComponentSpace()
    */
  public final BSpace getSpace() { return getComponentSpace(); }
  
  /**
    * Get the component space which contains this component,
    * or null if there is none.
    *
    * @see #getSpace()
    */
  public final BComponentSpace getComponentSpace()
  { 
    // The slotMap is tested for null, so this returns null instead of throwing when slotMap is
    // null. Most other methods use slotMap without such a check.
    return (slotMap == null) ? null : slotMap.getSpace();
  }

  /**
    * Return true if the component space containing this
    * component has been marked as readonly.
    */
  public boolean isComponentReadonly()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return false;
    return space.isSpaceReadonly();
  }
  
  /**
    * Get the absolute ord to this component.
    */
  public BOrd getAbsoluteOrd()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;
    BOrd parent = space.getAbsoluteOrd();
    if (parent == null) return null;
    return BOrd.make(parent, getOrdInSpace());
  }

  /**
    * Get the ord to this component relative to the host.
    */
  public BOrd getOrdInHost()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;
    BOrd parent = space.getOrdInHost();
    if (parent == null) return null;
    return BOrd.make(parent, getOrdInSpace());
  }

  /**
    * Get the ord to this component relative to the BISession
    * that the component is currently mounted within.
    */
  public BOrd getOrdInSession()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;
    BOrd parent = space.getOrdInSession();
    if (parent == null) return null;
    return BOrd.make(parent, getOrdInSpace());
  }

  /**
    * Get the ord relative to containing component space.
    */
  public BOrd getOrdInSpace()
  {
    return getHandleOrd();
  }

  /**
    * Convenience to get the handle ord for this component.
    */
  public BOrd getHandleOrd()
  {
    Object h = getHandle();
    if (h == null) return null;
    // The ord is built as "h:" followed by the handle's string form; with no handle there is no
    // ord.
    return BOrd.make("h:"+h);
  }

  /**
    * Convenience to get the slot path ord for this component.
    */
  public BOrd getSlotPathOrd()
  {
    SlotPath slotPath = getSlotPath();
    if (slotPath == null) return null;
    return BOrd.make(slotPath);
  }
  
  /**
    * Check if this component is marked as pending move.
    */
  public final boolean isPendingMove()
  {
    return slotMap.isPendingMove();
  }

  /**
    * Mark a component as pending move.  
    *
    * @see #isPendingMove
    */
  public void setPendingMove(boolean b)
  {
    slotMap.setPendingMove(b);
  }  
  
////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////
    
  /**
    * Return slot path body.
    */
  public String toPathString()
  {
    SlotPath slotPath = getSlotPath();
    // Without a slot path the type is shown between question marks, so an unmounted component
    // still yields a non-null string.
    if (slotPath == null) return '?'+getType().toString()+'?';
    return slotPath.getBody();
  }
  
  /**
    * Return the display string of the slot path for this component.
    */
  public String toDisplayPathString(Context cx)
  { 
    SlotPath slotPath = getSlotPath();
    if (slotPath == null) return '?'+getType().toString()+'?';
    return slotPath.toDisplayString();
  }

  /**
    * Get the navigation name to this component.  If this
    * component has a name assigned to it, then that name is always
    * used.  If the component is unnamed, then this method
    * delegates to getComponentSpace().getNavName() if this
    * component is the root component of the space.  For all
    * other conditions null is returned.
    */
  public String getNavName()
  {
    String name = getName();
    if (name != null) return name;
    
    BComponentSpace space = getComponentSpace();
    // An unnamed component takes the space's nav name only when it is that space's root; any other
    // unnamed component has no nav name.
    if (space != null && space.getRootComponent() == this)
      return space.getNavName();
    
    return null;
  }

  /**
    * Get the nav display name of this component, which is
    * its display name.
    */
  public String getNavDisplayName(Context cx) 
  { 
    return getDisplayName(cx);
  }

  /** 
    * Return the parent component, or the component space
    * if there is no parent.
    */
  public BINavNode getNavParent()
  {
    // The cast assumes any parent is a BComponent. With no parent, the space is returned instead,
    // which may itself be null.
    BComponent parent = (BComponent)getParent();
    if (parent != null) return parent;
    return getComponentSpace();
  }

  /**
    * Returns true always for BComponent.
    */
  public boolean hasNavChildren() { return true; }

  /**
    * Get a navigation child by its name.  Return null if doesn't exist.
    */
  public BINavNode getNavChild(String name)
  {
    BValue child = get(name);
    if (child instanceof BINavNode) return (BINavNode)child;
    return null;
  }

  /**
    * Resolve a named navigation child.  If nav child lookup fails
    * then an UnresolvedException is thrown.
    */
  public BINavNode resolveNavChild(String name)
  { 
    BINavNode child = getNavChild(name);
    if (child != null) return child;
    throw new UnresolvedException(name);
  }

  /**
    * Get the child components which are not hidden and
    * are nav children.
    *
    * @see #isNavChild
    */
  public BINavNode[] getNavChildren()
  { 
    // Slots are loaded before counting, so that getSlotCount and the cursor see the same full set
    // of properties.
    loadSlots();

    // The slot count is an upper bound on the number of child components, so the temporary array
    // can never overflow. It is then trimmed to the i entries actually filled; for example 10
    // slots with 3 visible nav children yields an array of length 3.
    BComponent[] temp = new BComponent[getSlotCount()];
    SlotCursor c = getProperties();
    int i = 0;
    while(c.nextComponent())
    {
      BComponent child = (BComponent)c.get();
      // Hidden properties are skipped before isNavChild is asked, so a hidden child never appears,
      // whatever it answers.
      if (Flags.isHidden(this, c.property())) continue;
      if (child.isNavChild())   
        temp[i++] = child;
    }
    BComponent[] children = new BComponent[i];
    System.arraycopy(temp, 0, children, 0, i);
    return children;
  }
  
  /**
    * Return true if this component is listed in
    * its parent's nav children.
    */
  public boolean isNavChild() { return true; }

  /** 
    * Get the descriptive text for this component, which is
    * its type as a string.
    */
  public String getNavDescription(Context cx)
  { 
    return getType().toString();
  }

  /**
    * Get the ord to this nav node, made of the absolute ord
    * of the component space and the slot path.  Returns null
    * if either is unavailable.
    */
  public BOrd getNavOrd()
  {
    BComponentSpace space = getComponentSpace();
    if (space == null) return null;
    BOrd parent = space.getAbsoluteOrd();
    if (parent == null) return null;
    SlotPath slotPath = getSlotPath();
    if (slotPath == null) return null;
    return BOrd.make(parent, slotPath);
  }

  /**
    * Get the nav icon used to visualize this component.  
    * By default this returns the getIcon() value.
    */
  public BIcon getNavIcon()
  {
    return getIcon();
  }

////////////////////////////////////////////////////////////////
// Slots
////////////////////////////////////////////////////////////////
    
  /**
    * Add a property slot with the specified flags, facets and
    * initial value.
    *
    * @see Property
    */
  public final Property add(String name, BValue v, int flags, BFacets facets, Context cx)
  {
    return slotMap.add(name, flags, v, v.getSlotMap(), facets, cx, null);
  } 
    
  /**
    * Add a property slot with the specified flags and initial
    * value.
    *
    * @see Property
    */
  public final Property add(String name, BValue v, int flags, Context cx)
  {
    return slotMap.add(name, flags, v, v.getSlotMap(), null, cx, null);
  } 
  
  /** 
    * Add a property slot with the specified flags and initial
    * value.
    *
    * @see Property
    */
  public final Property add(String name, BValue v, int flags)
  { 
    return slotMap.add(name, flags, v, v.getSlotMap(), null, null, null);
  }

  /** 
    * Add a property slot without flags with the specified
    * initial value.
    *
    * @see Property
    */
  public final Property add(String name, BValue v, Context cx)
  { 
    return slotMap.add(name, 0, v, v.getSlotMap(), null, cx, null);
  } 

  /**
    * Add a property slot without flags with the specified
    * initial value.
    *
    * @see Property
    */
  public final Property add(String name, BValue v)
  {
    return slotMap.add(name, 0, v, v.getSlotMap(), null, null, null);
  } 
 
  /** 
    * Remove a property by its name.  The property name
    * is resolved using getProperty(String).  If no such
    * property can be resolved a NoSuchSlotException is thrown.
    */
  public final void remove(String name, Context cx)
  { 
    Property p = getProperty(name);
    // A null lookup is turned into NoSuchSlotException before any removal happens.
    if (p == null) throw new NoSuchSlotException(name); 
    remove(p, cx);
  }

  /** 
    * Remove a property by a given property object.
    */
  public final void remove(Property p, Context cx)
  { 
    slotMap.remove(p, cx); 
  }
  
  /** 
    * Remove a property by its name.  The property name
    * is resolved using getProperty(String).  If no such
    * property can be resolved a NoSuchSlotException is thrown.
    */
  public final void remove(String name) { remove(name, null); }

  /** 
    * Remove a property by a given property object.
    */
  public final void remove(Property p) { slotMap.remove(p, null); }

  /** 
    * Remove the specified child.  This method validates
    * that the given value is a direct child before removing
    * its property.
    *
    * @throws IllegalArgumentException if not a direct child.
    *
    * @see #remove(Property)
    */
  public final void remove(BComplex comp)
  { 
    // Checks the direct parent by identity, so a grandchild, or a value with no parent, is
    // rejected.
    if (comp.getParent() != this)
      throw new IllegalArgumentException("Not my child");
    slotMap.remove(comp.getPropertyInParent(), null); 
  }
  
  /**
    * Removes all non-frozen slots from this component.  
    */
  public final void removeAll(Context cx)
  {
    // The properties are taken as an array up front, so removing them during the loop does not
    // disturb the walk. Frozen properties are kept.
    Property[] props = ((ComponentSlotMap)slotMap).getPropertiesArray();
    for(int i=0; i<props.length; ++i)
    {
      if(!props[i].isFrozen()) remove(props[i], cx);
    }
  }

  /**
    * Remove all non-frozen slots from the component.
    */
  public final void removeAll() { removeAll(null); }

  /** 
    * Rename a property slot.
    */
  public final void rename(Property p, String newName, Context cx)
  { 
    slotMap.rename(p, newName, cx); 
  }

  /** 
    * Rename a property slot.
    */
  public final void rename(Property p, String newName) 
  { 
    slotMap.rename(p, newName, null); 
  }

  /**
    * Get the display name for a property.
    */
  public BFormat getDisplayNameFormat(Property p)
  {
    BNameMap map = (BNameMap)this.get("displayNames");
    if (map == null) return null;
    return map.get(p.getName());
  }

  /** 
    * Set the display name for a property slot.  A null or
    * empty format removes the display name.
    */
  public final void setDisplayName(Property p, BFormat f, Context cx)
  {
    // Display names are kept in an optional property named displayNames. Its absence means no
    // display names are set, so getDisplayNameFormat returns null.
    BNameMap map = (BNameMap)this.get("displayNames");
    
    // A new map is built from a copy of every existing entry and then replaces the property as a
    // whole. The existing BNameMap is never changed in place.
    HashMap hm = new HashMap();
    
    if (map != null)
    {
      String[] l = map.list();
      for(int i=0; i<l.length; ++i)
        hm.put(l[i], map.get(l[i]));
    }

    // A null format, or one with an empty pattern, removes the entry for this property instead of
    // storing it.
    if (f != null && f.getFormat().length() > 0) 
        hm.put(p.getName(), f);
    else
        hm.remove(p.getName());
    
    // When the last entry is removed, the displayNames property itself is removed rather than left
    // holding an empty map.
    if (hm.size() == 0)
    {
      if (map != null) this.remove("displayNames", cx);
      return;
    }

    boolean newDisplayNameMap = false;
    if (map == null) newDisplayNameMap = true;

    map = BNameMap.make(hm);
    
    // The first time, the property is added with flags 4; after that, set replaces the value in
    // place.
    if (newDisplayNameMap)
      this.add("displayNames", map, 4, cx);
    else
      this.set("displayNames", map, cx);
  }

  /**
    * Reorder the slots using an array of property slots
    * which specify the new order.
    */
  public final void reorder(Property[] props, Context cx)
  {
    slotMap.reorder(props, cx);
  }  
  
  /**
    * Convenience for reorder(props, null)
    */
  public final void reorder(Property[] props) 
  { 
    slotMap.reorder(props, null);
  }
  
  /**
    * Reorder to top.
    */
  public final void reorderToTop(Property p, Context cx)
  { 
    slotMap.reorderToTop(p, cx);
  }  
  
  /**
    * Reorder to top.
    */
  public final void reorderToTop(Property p) 
  { 
    slotMap.reorderToTop(p, null);
  }

  /**
    * Reorder to bottom. 
    */
  public final void reorderToBottom(Property p, Context cx)
  { 
    slotMap.reorderToBottom(p, cx);
  }  
  
  /**
    * Reorder to bottom.
    */
  public final void reorderToBottom(Property p) 
  { 
    slotMap.reorderToBottom(p, null);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////
  
  /**
    * Get default value for Action.parameter, which is the
    * action's parameter default.
    */
  public BValue getActionParameterDefault(Action action)
  {
    return action.getParameterDefault();
  }

  /**
    * Invoke a Action slot with the specified parameter
    * argument.
    * 
    * @param action The action to invoke.
    * @param arg Argument to pass to the Action which should 
    *        agree with the parameter type defined for the Action.
    * @return Result value which should agree with the return type
    *         defined for the Action.
    */
  public final BValue invoke(Action action, BValue arg, Context cx)
    throws ActionInvokeException
  { 
    return slotMap.invoke(action, arg, cx);
  }
  
  /**
    * Invoke a Action slot with the specified parameter
    * argument.
    * 
    * @param action The action to invoke.
    * @param arg Argument to pass to the Action which should 
    *        agree with the parameter type defined for the Action.
    * @return Result value which should agree with the return type
    *         defined for the Action.
    */
  public final BValue invoke(Action action, BValue arg)
    throws ActionInvokeException
  { 
    return slotMap.invoke(action, arg, null);
  }

////////////////////////////////////////////////////////////////
// Post
////////////////////////////////////////////////////////////////
  
  /**
    * Post to the specified action.  The action is queued with
    * the engine manager to be invoked later.  Returns null.
    */
  public IFuture post(Action action, BValue arg, Context cx)
  {
    // The action is only queued and nothing is awaited, so null is returned, never a future.
    Nre.engineManager.enqueueAction(this, action, arg);
    return null;
  }
  
  /**
    * Invoke the action through the engine.
    */
  public void doInvoke(Action a, BValue arg, Context cx)
    throws ActionInvokeException
  {
    EngineUtil.doInvoke(this, a, arg, cx);
  }

////////////////////////////////////////////////////////////////
// Topics
////////////////////////////////////////////////////////////////

  /**
    * Fire the specified topic.
    */
  public final void fire(Topic topic, BValue v, Context cx)
  {
    slotMap.fire(topic, v, cx);
  }        
  
  /**
    * Fire the specified topic
    */
  public final void fire(Topic topic, BValue v)
  {
    slotMap.fire(topic, v, null);
  }        

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  /**
    * Callback to validate before a slot is added.
    * The default implementation does nothing.
    */
  public void checkAdd(String name, BValue value, int flags, BFacets facets, Context cx) {}
  
  /**
    * Callback to validate before a property is removed.
    * The default implementation does nothing.
    */
  public void checkRemove(Property property, Context cx)  {}
  
  /**
    * Callback to validate before a property is renamed.
    * The default implementation does nothing.
    */
  public void checkRename(Property property, String newName, Context cx) {}
  
  /**
    * Callback to validate before slots are reordered.
    * The default implementation does nothing.
    */
  public void checkReorder(Property[] order, Context cx)  {}
  
  /**
    * Callback to validate before slot flags are set.
    * The default implementation does nothing.
    */ 
  public void checkSetFlags(Slot slot, int flags, Context cx)  {}
  
  /**
    * Callback to validate before slot facets are set.
    * The default implementation does nothing.
    */
  public void checkSetFacets(Slot slot, BFacets f, Context cx)  {}
  
  /**
    * Callback to validate a parent candidate.  A subclass
    * should return false to reject a parent candidate.  The
    * default implementation always returns true.
    */
  public boolean isParentLegal(BComponent parent) { return true; }
  
  /**
    * Callback to validate a child candidate.  A subclass 
    * should return false to reject a child candidate.  
    * The default implementation always returns true.
    */
  public boolean isChildLegal(BComponent child) { return true; }


  /**
    * Callback invoked when a property value changes.
    */
  public void changed(Property p, Context cx)  {}
  
  /**
    * Callback invoked after a slot is added.
    */
  public void added(Property p, Context cx)  {}  

  /**
    * Callback invoked after a slot is removed.
    */
  public void removed(Property property, BValue oldValue, Context cx) {}
  
  /**
    * Callback invoked after a slot is renamed.
    */
  public void renamed(Property property, String oldName, Context cx) {}
 
  /**
    * Callback invoked after a slot is reordered.
    */
  public void reordered(Context cx)  {}

  /**
    * Callback invoked after a slot is flagged.
    */
  public void flagsChanged(Slot slot, Context cx)  {}

  /**
    * Callback invoked after a slot's facets change.
    */
  public void facetsChanged(Slot slot, Context cx)  {}

  /**
    * Callback invoked after the component is recategorized.
    */
  public void recategorized(Context cx)  {}

  /**
    * Callback after a property containing a Component becomes a direct parent.
    */
  public void childParented(Property p, BValue old, Context cx) {}
  
  /**
    * Callback after a property containing a Component stops being a direct parent.
    */
  public void childUnparented(Property p, BValue old, Context cx) {}

  /**
    * Callback after a knob is added.
    */
  public void knobAdded(Knob k, Context cx)  {}

  /**
    * Callback after a knob is removed.
    */
  public void knobRemoved(Knob k, Context cx)  {}

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  /**
    * Return an array of the BComponent children.
    */
  public synchronized BComponent[] getChildComponents()
  {
    // Same sizing rule as getNavChildren: the slot count bounds the number of component children,
    // and the copy trims the result to the count found. The method is synchronized so the slot set
    // stays fixed between sizing and filling.
    BComponent[] temp = new BComponent[getSlotCount()];
    int i = 0;
    SlotCursor c = getProperties();
    while (c.nextComponent())
      temp[i++] = (BComponent)c.get();
    BComponent[] children = new BComponent[i];
    System.arraycopy(temp, 0, children, 0, i);
    return children;
  }
  
  /**
    * Return an array of the children which are instances
    * of the specified class.
    */
  public synchronized <T> T[] getChildren(Class<T> type)
  {
    Object[] temp = new Object[getSlotCount()];
    int i = 0;
    SlotCursor c = getProperties();
    while (c.next(type))
      temp[i++] = c.get();
    // The result is created with Array.newInstance, so its runtime class is type[] and callers can
    // cast it to that array type. A primitive type here would fail, because the array could not be
    // cast to Object[].
    T[] children = (T[])Array.newInstance(type, i);
    System.arraycopy(temp, 0, children, 0, i);
    return children;
  }
  
  /**
   * Get Mixin slot for the specified type.
   */
  public BValue getMixIn(Type t)
  { 
    // The mixin slot name is the type string with each colon replaced by an underscore.
    String name = t.toString().replace(':', '_');
    return get(name); 
  }

////////////////////////////////////////////////////////////////
// Links
////////////////////////////////////////////////////////////////

  /**
    * Check if a link from source to the target.
    */
  public final LinkCheck checkLink(BComponent source, Slot fromSlot, Slot toSlot, Context cx)
  {
    // A property of type BPermissionsMap or BPassword is rejected as a link target and, below, as
    // a link source, before any other check runs.
    if (toSlot != null && toSlot.isProperty())
    {
      Property p = toSlot.asProperty();
      if (p.getType().is(BPermissionsMap.TYPE) || p.getType().is(BPassword.TYPE)) 
        return LinkCheck.makeInvalid("Invalid link target."); 
    }

    if (fromSlot != null && fromSlot.isProperty())
    {
      Property p = fromSlot.asProperty();
      if (p.getType().is(BPermissionsMap.TYPE) || p.getType().is(BPassword.TYPE)) 
        return LinkCheck.makeInvalid("Invalid link source."); 
    }

    // The subclass hook doCheckLink is consulted only when the general LinkCheck is valid, so it
    // can narrow what is allowed but never widen it.
    LinkCheck lc = LinkCheck.make(source, fromSlot, this, toSlot, cx);
    if (lc.isValid())
      lc = doCheckLink(source, fromSlot, toSlot, cx);
    return lc;
  }
  
  /**
    * Reserved hook to prohibit link creation.
    */
  protected LinkCheck doCheckLink(BComponent source, Slot fromSlot, Slot toSlot, Context cx)
  { 
    return LinkCheck.makeValid(); 
  }

  /**
    * Make a link between the source and here using the specified
    * source and target slots.  If the slot types do not match up, then 
    * a conversion link is created using a type to type adapter located
    * in the type registry.
    *
    * @see #checkLink(BComponent, Slot, Slot, Context)
    * @see BConversionLink
    */
  public BLink makeLink(BComponent source, Slot fromSlot, Slot toSlot, Context cx)
  {
    // The link records the source by its handle ord, so a source with no handle gives a null ord.
    BOrd fromOrd = source.getHandleOrd();
    Type fromType = null;  
    if (fromSlot.isAction()) fromType = fromSlot.asAction().getParameterType();
    else if (fromSlot.isTopic()) fromType = fromSlot.asTopic().getEventType();
    else if (fromSlot.isProperty()) fromType = fromSlot.asProperty().getType();
    
    Type toType = null;
    if (toSlot.isAction()) toType = toSlot.asAction().getParameterType();
    else if (toSlot.isTopic()) toType = toSlot.asTopic().getEventType();
    else if (toSlot.isProperty()) toType = toSlot.asProperty().getType();
    
    // A plain BLink is used when the source type is the target type or one of its subtypes.
    // Otherwise the registry adapters are scanned from the last entry back, and the first one that
    // is a BConversionLink agent is used.
    if (fromType != null && toType != null && !fromType.is(toType))
    {
      Registry r = Sys.getRegistry();
      TypeInfo[] t = r.getAdapters(fromType.getTypeInfo(), toType.getTypeInfo());
      for (int i=t.length-1; i>=0; --i) 
      {
        boolean yes = r.isAgent(t[i], BConversionLink.TYPE.getTypeInfo());
        if (yes) 
          return new BConversionLink(fromOrd, fromSlot.getName(), toSlot.getName(),
                                     true, (BConverter)t[i].getInstance());
      }
    }
    // Also reached when no adapter applies, or when either slot's type could not be determined.
    return new BLink(fromOrd, fromSlot.getName(), toSlot.getName(), true);
  }
  
  /** 
    * Return an array of the links which are children
    * of this component.
    *
    * @see #getKnobs
    * @see BLink
    */
  public synchronized BLink[] getLinks()
  {
    loadSlots();
    // Links are properties of this component, so the slot count bounds the number of links found.
    BLink[] temp = new BLink[getSlotCount()];
    int i = 0;
    SlotCursor c = slotMap.getProperties();
    while (c.nextObject())
    {
      BObject v = c.get();
      if (v instanceof BLink) temp[i++] = (BLink)v;
    }

    BLink[] links = new BLink[i];
    System.arraycopy(temp, 0, links, 0, i);
    return links;
  }
  
  /** 
    * Get the links that have the specified slot
    * as their target.
    *
    * @see #getKnobs(Slot)
    */
  public synchronized BLink[] getLinks(Slot s)
  {
    loadSlots();
    String name = s.getName();
    BLink[] temp = new BLink[getSlotCount()];
    int i = 0;
    SlotCursor c = slotMap.getProperties();
    while (c.nextObject())
    {
      BObject v = c.get();
      // A link matches on the target slot name only, so a link whose target slot was renamed no
      // longer matches.
      if (v instanceof BLink && ((BLink)v).getTargetSlotName().equals(name))
        temp[i++] = (BLink)v;
    }

    BLink[] links = new BLink[i];
    System.arraycopy(temp, 0, links, 0, i);
    return links;
  }

  /** 
    * Get the number of knobs in this component.
    *
    * @return The number of knobs registered in this component.
    * @see #getKnobs()
    */
  public synchronized int getKnobCount()
  {
    return slotMap.getKnobCount();
  }

  /** 
    * Get the knobs in this component.
    *
    * @see #getKnobs(Slot)
    */
  public synchronized Knob[] getKnobs()
  {
    return slotMap.getKnobs();
  }
  
  /** 
    * Get the knobs of the specified slot.
    */
  public synchronized Knob[] getKnobs(Slot s)
  {
    return slotMap.getKnobs(s);
  }
  
  /** 
    * Return true if the specified slot is the target
    * of one ore more links.
    */
  public synchronized boolean isLinkTarget(Slot s)
  {
    boolean b = false;
    // Goes through getLinks(Slot), so this costs a full scan of the properties each time it is
    // called.
    if (getLinks(s).length > 0) b = true;
    return b;
  }

  /**
    * Link the sourceSlot of the sourceComponent to the
    * targetSlot of this component.
    *
    * @see #linkTo(String, BComponent, Slot, Slot)
    */
  public BLink linkTo(BComponent sourceComponent, Slot sourceSlot, Slot targetSlot)
  {
    return linkTo(null, sourceComponent, sourceSlot, targetSlot);
  }
  
  /**
    * Link the sourceSlot of the sourceComponent to the
    * targetSlot of this component.  The new link is added
    * under linkName and then activated.
    *
    * @see #linkTo(BComponent, Slot, Slot)
    */
    public BLink linkTo(String linkName, BComponent sourceComponent, Slot sourceSlot, Slot targetSlot)
  {
    // The link is added with flags 2 before it is activated; a null linkName is passed straight on
    // to add.
    BLink links = new BLink(sourceComponent, sourceSlot, targetSlot);
    add(linkName, links, 2);
    links.activate();
    return links;
  }

////////////////////////////////////////////////////////////////
// Categories
////////////////////////////////////////////////////////////////
    
  public BCategoryMask getAppliedCategoryMask()
  {
    return slotMap.getAppliedCategoryMask();
  }
  
  public BCategoryMask getCategoryMask()
  {
    return slotMap.getCategoryMask();
  }
  
  public void setCategoryMask(BCategoryMask mask, Context cx)
  {
    slotMap.setCategoryMask(mask, cx);
  }

////////////////////////////////////////////////////////////////
// Permissions
////////////////////////////////////////////////////////////////

  /**
    * Get the permissions for the component.  Cached permissions
    * are used if present, else those of the context's user.
    * Return BPermissions.all if there is no user.
    */
  public BPermissions getPermissions(Context cx)
  {
    // A cached permission, when present, is used and the context user is not consulted. With no
    // cache and no user, every permission is granted.
    BPermissions perReq = slotMap.getCachedPermissions();
    if (perReq == null)
    {
      if (cx != null && cx.getUser() != null)
        perReq = cx.getUser().getPermissionsFor(this);
      else
        perReq = BPermissions.all;
    }
    return perReq;
  }

  /**
    * Return if the target may be read by the session
    * that was used to resolve the target.
    */
  public boolean canRead(OrdTarget target)
  {
    // The target must resolve to this component; any other target throws IllegalStateException.
    if (target.getComponent() != this) 
      throw new IllegalStateException();

    Slot slot = target.getSlotInComponent();
    BPermissions perms = target.getPermissionsForTarget();
    
    // With no slot, the component-level bits apply: 1 for read, and below 2 for write and 4 for
    // invoke. For a non-operator slot the check uses 16, 32 and 64 instead.
    if (slot == null) 
      return perms.has(1);

    if (Flags.isOperator(this, slot))
      return perms.has(1);
    else
      return perms.has(16);
  }

  /**
    * Return if the target may be written by the session
    * that was used to resolve the target.
    */
  public boolean canWrite(OrdTarget target)
  {
    if (target.getComponent() != this) 
      throw new IllegalStateException();

    Slot slot = target.getSlotInComponent();
    BPermissions perms = target.getPermissionsForTarget();

    if (slot == null) 
      return perms.has(2);

    // A readonly slot cannot be written, whatever the permissions say.
    if (Flags.isReadonly(this, slot)) return false;
    
    if (Flags.isOperator(this, slot))
      return perms.has(2);
    else
      return perms.has(32);
  }

  /**
    * Return if the target may be invoked by the session
    * that was used to resolve the target.
    */
  public boolean canInvoke(OrdTarget target)
  {
    if (target.getComponent() != this) 
      throw new IllegalStateException();

    Slot slot = target.getSlotInComponent();
    BPermissions perms = target.getPermissionsForTarget();

    if (slot == null)
      return perms.has(4);

    if (Flags.isOperator(this, slot))
      return perms.has(4);
    else
      return perms.has(64);
  }

////////////////////////////////////////////////////////////////
// Agent
////////////////////////////////////////////////////////////////
  
  /** 
    * Extends the super class agent list.  WireSheet is put
    * before PropertySheet for folders and after it otherwise,
    * sheet and editor agents are moved to the bottom and
    * abstract px views to the top.  AgentInfo properties
    * are added to the list.
    */
  public AgentList getAgents(Context cx)
  {
    // delegate
    AgentList list = super.getAgents(cx);
    
    // order PropertySheet and WireSheet
    int propIdx = list.indexOf("workbench:PropertySheet");
    int wireIdx = list.indexOf("wiresheet:WireSheet");
    // For a BFolder the WireSheet is placed before the PropertySheet; otherwise it comes after.
    // The swap happens only when both agents are present.
    if (propIdx >= 0 && wireIdx >= 0)
    {
      if (this instanceof BFolder)
      {
        if (propIdx < wireIdx) list.swap(propIdx, wireIdx);
      }
      else
      {
        if (wireIdx < propIdx) list.swap(propIdx, wireIdx);
      }
    }
    
    // sheets and editor go to the bottom
    list.toBottom("wbutil:CategorySheet");
    list.toBottom("workbench:SlotSheet");
    list.toBottom("workbench:LinkSheet");
    list.toBottom("pxEditor:PxEditor");
    
    // abstract px views go to the top
    for (int i=0; i<list.size(); ++i)
    {
      AgentInfo agent = list.get(i);
      if (agent.getAgentType().is(BAbstractPxView.TYPE))
        list.toTop(agent);
    }

    // add agents held in properties
    Property[] props = getPropertiesArray();
    // The properties are walked from last to first, and only those with type access 7 that hold an
    // AgentInfo are added.
    for (int i=props.length-1; i>=0; --i)
    {
      // The value 7 is the type-access code compared here; properties with any other access code
      // are ignored.
      if (props[i].getTypeAccess() == 7)
      {
        BValue value = get(props[i]);
        if (value instanceof AgentInfo)
          list.add((AgentInfo)value);
      }
    }
    
    // let PxUtil explode the list
    PxUtil.explode(list);
    
    // return result
    return list;
  }
  
/**
   * The lexicon of the module of this component's type.
   */
  public Lexicon getLexicon()
  {
    return getType().getModule().getLexicon();
  }

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////
    
  public BIcon getIcon()
  {
    // An icon property holding a BIcon overrides the default object.png icon.
    BValue v = this.get("icon");
    if (v instanceof BIcon) return (BIcon)v;
    return icon;
  }
  
////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  protected static Action newAction(int flags, BValue parameterDefault, BFacets facets)
  {
    // A null facets argument is replaced with BFacets.NULL, so an action never holds null facets;
    // the same applies to newTopic below.
    if (facets == null) facets = BFacets.NULL;
    return new NAction(flags, parameterDefault, facets);
  }
  
  protected static Action newAction(int flags, BValue parameterDefault)
  {
    return newAction(flags, parameterDefault, null);
  }

  protected static Action newAction(int flags, BFacets facets)
  {
    return newAction(flags, null, facets);
  }
  
  protected static Action newAction(int flags)
  {
    return newAction(flags, null, null);
  }
  
  protected static Topic newTopic(int flags, BFacets facets)
  {
    if (facets == null) facets = BFacets.NULL;
    return new NTopic(flags, facets);
  }
  
  protected static Topic newTopic(int flags)
  {
    return newTopic(flags, null);
  }
  
  /**
   * Loads a class by name. When array is false the component type of the loaded class is returned,
   * so an array descriptor yields its element class; for a non-array name that would be null. A
   * ClassNotFoundException is rethrown as NoClassDefFoundError with the same message.
   */
  static Class loadClass(String name, boolean array)
  {
    try
    { 
      Class c = Class.forName(name);
      // A true array flag returns the class exactly as loaded.
      return array ? c : c.getComponentType(); 
    }
    catch(ClassNotFoundException e)
    { 
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg); 
    }
  }
}
