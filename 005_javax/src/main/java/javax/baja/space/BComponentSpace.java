package javax.baja.space;

import com.tridium.dataRecovery.BDataRecoveryComponentRecorder;
import com.tridium.sys.Nre;
import com.tridium.sys.schema.ComponentSlotMap;
import com.tridium.sys.station.Station;
import com.tridium.sys.transfer.DeleteOp;
import com.tridium.sys.transfer.IntraCompSpaceMove;
import com.tridium.util.ObjectUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.baja.dataRecovery.BIDataRecoverySource;
import javax.baja.dataRecovery.IDataRecoveryRecord;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.spy.SpyWriter;
import javax.baja.sync.Transaction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeSubscriber;
import javax.baja.util.LexiconText;
import javax.baja.naming.BOrd;

/**
 * BComponentSpace is a space of BComponents under one root
 * component.  Every component mounted in the space gets a
 * handle, unique within the space, by which it can be found
 * ("h:" ords).  The space holds the callbacks used to load,
 * subscribe and trap changes of its components, and the type
 * subscriptions of TypeSubscribers.
 */
public class BComponentSpace
  extends BSpace
  implements BIDataRecoverySource
{

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  /**
   * Construct with nav name, display text and ord in session
   * (such as "station:").
   */
  public BComponentSpace(String name, LexiconText lexText, BOrd ordInSession)
  {
    super(name, lexText, ordInSession);
  }

////////////////////////////////////////////////////////////////
// Root
////////////////////////////////////////////////////////////////

  /**
   * Get the root component, or null if not set.
   */
  public BComponent getRootComponent()
  {
    return root;
  }

  /**
   * Set the root component: the old root (if any) is unmounted
   * and the new one mounted with all its descendants.
   */
  public void setRootComponent(BComponent root)
  {
    if (this.root == root) return;
    // The old root is unmounted and cleared before the new one is checked, so if the check below
    // throws, the space is left with no root.
    if (this.root != null)
    {
      ((ComponentSlotMap)this.root.fw(1)).unmount(null);
      this.root = null;
    }
    if (root != null)
    {
      // a component whose parent is mounted in a space already belongs to that space; one
      // held by a parent of no space (a widget in its shell) may be the root of this one
      if (root.getParent() instanceof javax.baja.sys.BComponent && ((javax.baja.sys.BComponent)root.getParent()).isMounted())
        throw new IllegalStateException("Root component is parented: " + root.getParent());
      // The root is set before the mount runs, so getRootComponent already returns it while its
      // descendants are mounted.
      this.root = root;
      ((ComponentSlotMap)root.fw(1)).mount(this, null, null);
    }
  }

////////////////////////////////////////////////////////////////
// Handles
////////////////////////////////////////////////////////////////

  /**
   * Get the number of components mounted in the space.
   */
  public int getComponentCount()
  {
    // The handles map is guarded by its own monitor; every read or write of it, and of nextHandle,
    // holds this lock.
    synchronized (handles)
    {
      return handles.size();
    }
  }

  /**
   * Get all the components mounted in the space.
   */
  public BComponent[] getAllComponents()
  {
    synchronized (handles)
    {
      // The array is copied under the lock, so the caller may walk it while components mount or
      // unmount.
      return (BComponent[])handles.values().toArray(new BComponent[handles.size()]);
    }
  }

  /**
   * Find a mounted component by its handle, or return null.
   * Spaces which load components on demand create the
   * component if create is true; this space holds every
   * mounted component, so create has no effect here.
   */
  public BComponent findByHandle(Object handle, boolean create)
  {
    if (handle == null) return null;
    synchronized (handles)
    {
      // Handles are keyed by their string form, so a handle object and its toString string find
      // the same component.
      return (BComponent)handles.get(handle.toString());
    }
  }

  /**
   * Find a mounted component by its handle, or return null.
   */
  public BComponent findByHandle(Object handle)
  {
    return findByHandle(handle, false);
  }

  /**
   * Resolve a handle to its component, or throw
   * UnresolvedException.
   */
  public BObject resolveByHandle(String handle)
    throws UnresolvedException
  {
    // Passes create as true for spaces that load on demand; here the flag has no effect.
    BComponent c = findByHandle(handle, true);
    if (c == null) throw new UnresolvedException("h:" + handle);
    return c;
  }

  /**
   * Get the slot path of the component with the handle,
   * or null if no such component is mounted.
   */
  public SlotPath handleToSlotPath(Object handle)
  {
    BComponent c = findByHandle(handle, false);
    return c == null ? null : c.getSlotPath();
  }

  /**
   * Get the slot paths of the components with the handles,
   * in the same order; an unknown handle gives null.
   */
  public SlotPath[] handlesToSlotPaths(Object[] handles)
  {
    SlotPath[] paths = new SlotPath[handles.length];
    for (int i=0; i<handles.length; ++i)
      paths[i] = handleToSlotPath(handles[i]);
    return paths;
  }

  /**
   * Allocate a new handle, unique within this space.
   */
  private String newHandle()
  {
    synchronized (handles)
    {
      String h;
      // The counter is incremented first, so the first handle is "1". Handles already taken by
      // components mounted with their own are skipped: with the counter at 9 and "a" taken, the
      // next call returns "b". Past Integer.MAX_VALUE the int goes negative, which toHexString
      // prints as unsigned ("80000000"), so values do not repeat.
      do { h = Integer.toHexString(++nextHandle); } while (handles.containsKey(h));
      return h;
    }
  }

////////////////////////////////////////////////////////////////
// Callbacks
////////////////////////////////////////////////////////////////

  public LoadCallbacks getLoadCallbacks() { return loadCallbacks; }

  public void setLoadCallbacks(LoadCallbacks callbacks)
  {
    // A null argument restores a default instance, so the getter never returns null.
    this.loadCallbacks = callbacks == null ? new LoadCallbacks() : callbacks;
  }

  public SubscribeCallbacks getSubscribeCallbacks() { return subscribeCallbacks; }

  public void setSubscribeCallbacks(SubscribeCallbacks callbacks)
  {
    this.subscribeCallbacks = callbacks == null ? new SubscribeCallbacks() : callbacks;
  }

  public TrapCallbacks getTrapCallbacks() { return trapCallbacks; }

  public void setTrapCallbacks(TrapCallbacks callbacks)
  {
    this.trapCallbacks = callbacks == null ? new TrapCallbacks() : callbacks;
  }

  /**
   * Return true if the component callbacks (subscribed,
   * changed, ...) are called directly on the components of
   * this space.  Proxy spaces return false.
   */
  public boolean fireDirectCallbacks() { return !isProxyComponentSpace(); }

  /**
   * Return true if the components of this space are proxies
   * of components held elsewhere.  Default is false.
   */
  public boolean isProxyComponentSpace() { return false; }

  /**
   * Bring this space up to date with its master.  A local space is
   * the master itself, so there is nothing to fetch; proxy spaces
   * override this.
   */
  public void sync()
    throws Exception
  {
  }

  /**
   * Bring the component (and its descendants to the given depth) up
   * to date with its master, as views of a changed component ask.  A
   * local space is the master itself; proxy spaces override this.
   */
  public void update(BComponent component, int depth)
  {
  }

  /**
   * Return true if the components of this space may not be
   * changed.  Default is false.
   */
  public boolean isSpaceReadonly() { return false; }

  /**
   * Get the default time in milliseconds a component lease lasts.
   */
  public long getDefaultLeaseTime() { return 60000L; }

  /**
   * Make a new transaction on this space based on the context.
   * Changes made with the transaction as context are recorded
   * and applied when it is committed.
   */
  public Transaction newTransaction()
  {
    return newTransaction(null);
  }

  public Transaction newTransaction(Context cx)
  {
    return new Transaction(this, cx) {};
  }

////////////////////////////////////////////////////////////////
// Type Subscriptions
////////////////////////////////////////////////////////////////

  /**
   * Subscribe the subscriber to events of components of the
   * types, in addition to those it already has.
   */
  public void subscribe(Type[] types, TypeSubscriber subscriber)
  {
    synchronized (typeSubscribers)
    {
      // Merges old and new types without duplicates, old ones first: old {A, B} plus {B, C} gives
      // {A, B, C}.
      java.util.LinkedHashSet set = new java.util.LinkedHashSet();
      Type[] old = (Type[])typeSubscribers.get(subscriber);
      if (old != null) set.addAll(java.util.Arrays.asList(old));
      set.addAll(java.util.Arrays.asList(types));
      typeSubscribers.put(subscriber, set.toArray(new Type[set.size()]));
    }
  }

  /**
   * Unsubscribe the subscriber from the types.
   */
  public void unsubscribe(Type[] types, TypeSubscriber subscriber)
  {
    synchronized (typeSubscribers)
    {
      Type[] old = (Type[])typeSubscribers.get(subscriber);
      if (old == null) return;
      java.util.LinkedHashSet set = new java.util.LinkedHashSet(java.util.Arrays.asList(old));
      set.removeAll(java.util.Arrays.asList(types));
      // A subscriber with no types left is dropped rather than kept with an empty array.
      if (set.isEmpty()) typeSubscribers.remove(subscriber);
      else typeSubscribers.put(subscriber, set.toArray(new Type[set.size()]));
    }
  }

  /**
   * Replace the types of a subscriber (its mask is read from
   * the subscriber when events are matched).
   */
  public void updateSubscription(Type[] types, TypeSubscriber subscriber)
  {
    synchronized (typeSubscribers)
    {
      // An empty array removes the subscriber. The array is cloned, so later changes to the
      // caller's array do not alter the subscription.
      if (types.length == 0) typeSubscribers.remove(subscriber);
      else typeSubscribers.put(subscriber, types.clone());
    }
  }

  /**
   * Return true if a type subscriber wants events of the id
   * for components of the type.
   */
  public boolean isSubscribed(Type type, int eventId)
  {
    synchronized (typeSubscribers)
    {
      // Quick exit when nobody has subscribed.
      if (typeSubscribers.size() == 0) return false;
      for (Iterator it = typeSubscribers.entrySet().iterator(); it.hasNext(); )
      {
        java.util.Map.Entry e = (java.util.Map.Entry)it.next();
        TypeSubscriber s = (TypeSubscriber)e.getKey();
        // The mask is read on every call, so a change to a subscriber's mask takes effect without
        // subscribing again.
        if (s.getMask().includes(eventId) && matches(type, (Type[])e.getValue())) return true;
      }
    }
    return false;
  }

  /**
   * Deliver a component event to the type subscribers that
   * want it.
   */
  public void event(BComponentEvent event)
  {
    BComponent c = event.getSourceComponent();
    // Events with no source component reach no type subscriber.
    if (c == null) return;
    Type type = c.getType();
    TypeSubscriber[] targets;
    synchronized (typeSubscribers)
    {
      java.util.ArrayList list = new java.util.ArrayList();
      for (Iterator it = typeSubscribers.entrySet().iterator(); it.hasNext(); )
      {
        java.util.Map.Entry e = (java.util.Map.Entry)it.next();
        TypeSubscriber s = (TypeSubscriber)e.getKey();
        if (s.getMask().includes(event.getId()) && matches(type, (Type[])e.getValue())) list.add(s);
      }
      // Targets are gathered under the lock but called after it is released, so a subscriber may
      // subscribe or unsubscribe from its callback. A subscriber removed after this point still
      // gets this one event.
      targets = (TypeSubscriber[])list.toArray(new TypeSubscriber[list.size()]);
    }
    for (int i=0; i<targets.length; ++i)
    {
      // A failure is printed and swallowed so that one subscriber cannot stop delivery to the
      // others.
      try { targets[i].event(event); }
      catch (Throwable e) { e.printStackTrace(); }
    }
  }

  private static boolean matches(Type type, Type[] types)
  {
    // One matching type is enough; an empty array matches nothing.
    for (int i=0; i<types.length; ++i)
      if (type.is(types[i])) return true;
    return false;
  }

////////////////////////////////////////////////////////////////
// Changes
////////////////////////////////////////////////////////////////

  /**
   * Called when a component of the space is changed.
   */
  public void modified(BComponent c, Context cx)
  {
    // Only ever set here; cleared only by setModified(false).
    modified = true;
  }

  /**
   * Return true if a component of the space was changed
   * since the space was created or setModified(false).
   */
  public boolean isModified() { return modified; }

  public void setModified(boolean modified) { this.modified = modified; }

  /**
   * Called when a value is parented under a component of
   * the space; mix-ins are counted by type.
   */
  public void childParented(BComponent parent, Property property, BValue child, Context cx)
  {
    // Each mix-in parented adds one to the count of its type; childUnparented takes one away.
    if (child instanceof BIMixIn) enableMixIn(child.getType());
  }

  /**
   * Called when a value is unparented from a component of
   * the space.
   */
  public void childUnparented(BComponent parent, Property property, BValue child, Context cx)
  {
    if (child instanceof BIMixIn) disableMixIn(child.getType());
  }

  /**
   * Count a mix-in type as in use in the space without a
   * component holding one (a service that adds it to components
   * as needed); undone by disableMixIn.
   */
  public void enableMixIn(Type t)
  {
    boolean added;
    synchronized (mixIns)
    {
      int[] count = (int[])mixIns.get(t);
      // Only the first use of a type (count 0 to 1) reports a change: two mix-ins of one type give
      // count 2 and a single mixInsChanged call.
      added = count == null;
      if (added) mixIns.put(t, count = new int[1]);
      count[0]++;
    }
    // Reported outside the lock, so the broadcast does not run while holding mixIns.
    if (added) mixInsChanged();
  }

  public void disableMixIn(Type t)
  {
    boolean removed = false;
    synchronized (mixIns)
    {
      int[] count = (int[])mixIns.get(t);
      // The type is dropped when its count reaches zero; a disable with no matching enable is
      // ignored.
      if (count != null && --count[0] <= 0)
      {
        mixIns.remove(t);
        removed = true;
      }
    }
    if (removed) mixInsChanged();
  }

  /**
   * Get the types of the mix-ins in use in the space.
   */
  public Type[] getEnabledMixIns()
  {
    synchronized (mixIns)
    {
      return (Type[])mixIns.keySet().toArray(new Type[mixIns.size()]);
    }
  }

  private void mixInsChanged()
  {
    // While updates are held (fw 105), changes only set the pending flag; releasing the hold
    // reports them once.
    if (holdMixInUpdates)
    {
      mixInsPending = true;
      return;
    }
    mixInsPending = false;
    // Only the station's own space broadcasts its mix-ins.
    if (Station.space == this) Station.broadcastStationMixIns();
  }

////////////////////////////////////////////////////////////////
// Data Recovery
////////////////////////////////////////////////////////////////

  /**
   * Apply a recorded component change through the recorder of
   * the restore mode (set with fw 1002), or else the recorder
   * of the data recovery service for this space.  Return false
   * if there is none or the record cannot be applied.
   */
  public boolean dataRecoveryRestore(IDataRecoveryRecord record)
    throws Exception
  {
    // A recorder set with fw 1002 takes precedence over the service's recorder.
    Object recorder = restoreRecorder;
    if (recorder == null) recorder = Nre.serviceManager.getDataRecoveryComponentRecorder(this);
    // The instanceof test also fails on null, so having no recorder returns false.
    if (!(recorder instanceof BDataRecoveryComponentRecorder)) return false;
    return ((BDataRecoveryComponentRecorder)recorder).restore(this, record);
  }

  /**
   * The restored changes are not in the saved state yet, so
   * the space is marked modified.
   */
  public void dataRecoveryRestoreComplete()
  {
    modified = true;
  }

  public void dataRecoverySpy(SpyWriter out, Iterator records)
    throws Exception
  {
    Object recorder = restoreRecorder;
    if (recorder == null) recorder = Nre.serviceManager.getDataRecoveryComponentRecorder(this);
    if (recorder instanceof BDataRecoveryComponentRecorder)
      ((BDataRecoveryComponentRecorder)recorder).dataRecoverySpy(this, out, records);
  }

////////////////////////////////////////////////////////////////
// Nav
////////////////////////////////////////////////////////////////

  /**
   * The nav children of the space are those of its root.
   */
  public boolean hasNavChildren() { return root != null && root.hasNavChildren(); }

  public BINavNode getNavChild(String name)
  {
    return root == null ? null : root.getNavChild(name);
  }

  public BINavNode[] getNavChildren()
  {
    // An empty array rather than null when there is no root.
    return root == null ? new BINavNode[0] : root.getNavChildren();
  }

  public BIcon getIcon() { return icon; }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Ids not handled here go on to BSpace.fw.
    switch (id)
    {
      case 101: mount((ComponentSlotMap)a); return null;
      case 102: unmount((ComponentSlotMap)a); return null;
      case 103: return generateHandles(((Integer)a).intValue());
      case 104: ensureLoaded((SlotPath[])a); return null;
      case 105: holdMixInUpdates((Boolean)a); return null;
      case 106: return ((DeleteOp)a).doDelete();
      case 107: return ((DeleteOp)a).doUndelete();
      case 111: return ObjectUtil.generateUniqueSlotName((String)a, (ObjectUtil.NameContainer)b);
      case 113: return new IntraCompSpaceMove();
      case 109: return reflect((BComponent)a, (String)b, c, d);
      // Setting null with 1002 goes back to the service's recorder.
      case 1002: restoreRecorder = a; return null;
    }
    return super.fw(id, a, b, c, d);
  }

  /**
   * A call by name ("reflect:method") of a public method of the component:
   * a method of the remote call's form, method(argument, context), else
   * the method of the argument alone when one is given, or of none.
   */
  private static Object reflect(BComponent c, String call, Object arg, Object cx)
  {
    // Everything after the first colon is the method name ("reflect:doPing" gives "doPing"); with
    // no colon, the whole string is the name.
    String name = call.substring(call.indexOf(':') + 1);
    try
    {
      java.lang.reflect.Method[] m = c.getClass().getMethods();
      for (int i = 0; i < m.length; ++i)
        if (m[i].getName().equals(name) && m[i].getParameterTypes().length == 2) return m[i].invoke(c, arg, cx);
      if (arg == null) return c.getClass().getMethod(name).invoke(c);
      // getMethod matches the argument's exact runtime class; a NoSuchMethodException is wrapped
      // below.
      return c.getClass().getMethod(name, arg.getClass()).invoke(c, arg);
    }
    catch (java.lang.reflect.InvocationTargetException e)
    {
      // Unwrapped, so that the method's own exception becomes the cause.
      throw new javax.baja.sys.BajaRuntimeException(e.getCause());
    }
    catch (Exception e)
    {
      throw new javax.baja.sys.BajaRuntimeException(e);
    }
  }

  /**
   * A component is being mounted: give it a handle if it has
   * none (or one already taken) and register it.
   */
  private void mount(ComponentSlotMap map)
  {
    BComponent c = (BComponent)map.getInstance();
    synchronized (handles)
    {
      Object h = map.getHandle();
      // A handle held by another component is replaced with a new one; a component mounted again
      // with its own handle keeps it.
      if (h == null || (handles.get(h.toString()) != null && handles.get(h.toString()) != c))
      {
        h = newHandle();
        map.setHandle(h);
      }
      handles.put(h.toString(), c);
    }
  }

  /**
   * A component is being unmounted: drop its handle entry.
   * The component keeps its handle.
   */
  private void unmount(ComponentSlotMap map)
  {
    Object h = map.getHandle();
    if (h == null) return;
    synchronized (handles)
    {
      // The entry is removed only while it still maps to this component, so a handle since given
      // to another component stays registered.
      if (handles.get(h.toString()) == map.getInstance()) handles.remove(h.toString());
    }
    // Unmounting the root itself clears it, so the space has no root after that.
    if (map.getInstance() == root) root = null;
  }

  private Object[] generateHandles(int n)
  {
    // The handles are reserved but not registered. A negative n throws NegativeArraySizeException.
    Object[] result = new Object[n];
    synchronized (handles)
    {
      // the counter only increases, so these are never handed out again
      for (int i=0; i<n; ++i)
        result[i] = newHandle();
    }
    return result;
  }

  /**
   * Make sure the components on the paths are loaded, for
   * spaces which load lazily.
   */
  private void ensureLoaded(SlotPath[] paths)
  {
    // Acts only for lazily loaded spaces that have a root; null entries and relative paths are
    // skipped.
    if (paths == null || root == null || !loadCallbacks.isLazyLoad()) return;
    for (int i=0; i<paths.length; ++i)
    {
      SlotPath p = paths[i];
      if (p == null || !p.isAbsolute()) continue;
      BComponent c = root;
      for (int j=0; j<p.depth() && c != null; ++j)
      {
        // Slots are loaded before each lookup so that a child not yet loaded is found. The walk
        // stops at the first name that is missing or not a component.
        c.loadSlots();
        BValue v = c.get(p.nameAt(j));
        c = (v instanceof BComponent) ? (BComponent)v : null;
      }
      // The component at the end of the path gets its own slots loaded as well.
      if (c != null) c.loadSlots();
    }
  }

  private void holdMixInUpdates(Boolean hold)
  {
    holdMixInUpdates = hold.booleanValue();
    // Releasing the hold sends any pending change now; taking the hold sends nothing.
    if (!holdMixInUpdates && mixInsPending) mixInsChanged();
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BComponentSpace.class);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("database.png");

  private BComponent root;
  /**
   * Maps the string form of each handle to its mounted component.
   */
  private final HashMap handles = new HashMap();
  private int nextHandle;
  private LoadCallbacks loadCallbacks = new LoadCallbacks();
  private SubscribeCallbacks subscribeCallbacks = new SubscribeCallbacks();
  private TrapCallbacks trapCallbacks = new TrapCallbacks();
  /**
   * Maps each subscriber to its Type[]. Insertion order sets delivery order, and updating a
   * subscriber keeps its place.
   */
  private final LinkedHashMap typeSubscribers = new LinkedHashMap();
  /**
   * Maps each Type to an int[1] count, which is changed in place.
   */
  private final HashMap mixIns = new HashMap();
  private boolean holdMixInUpdates;
  private boolean mixInsPending;
  private boolean modified;
  private Object restoreRecorder;
}
