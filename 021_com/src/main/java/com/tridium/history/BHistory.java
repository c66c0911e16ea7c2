package com.tridium.history;

import com.tridium.history.fox.BFoxHistorySpace;

import java.util.HashMap;

import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.log.Log;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.IFilter;
import javax.baja.space.BSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * BHistory is an abstract handle to a history identified by a
 * BHistoryId within a BHistorySpace.  Slot access is delegated to
 * the history's config.
 */
public abstract class BHistory extends BObject implements BIHistory, BICollection {

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistory.class);

  @Override
  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Initialization
  ////////////////////////////////////////////////////////////////

  /** 
   * Create a handle to the historical data for the given
   * <code>historySpace</code> and <code>id</code>.
   */
  public BHistory(BHistorySpace historySpace, BHistoryId id) 
  {
    initFields();
    this.space = historySpace;
    this.id = id;
  }
  
  private void initFields() {
    // The map is created on first subscribe and dropped again once it empties.
    subscribers = null;
  }
  
  ////////////////////////////////////////////////////////////////
  // BIHistory interface
  ////////////////////////////////////////////////////////////////
  
  public BHistorySpace getHistorySpace() 
  {
    return space;
  }

  @Override
  public BHistoryId getId()
  {
    return id;
  }

  /**
   * Scan all the records in forward order.
   */
  public final Cursor scan() throws HistoryException 
  {
    return scan(false);
  }
  
  /**
   * Return a cursor over the records between startTime and endTime.
   */
  public abstract Cursor timeQueryCursor(BAbsTime startTime, BAbsTime endTime, boolean reversed) throws HistoryException;
  
  public abstract int updateHistorySubscriptionCount(BComponent source, int delta, Context cx);

  
  ////////////////////////////////////////////////////////////////
  // Object override
  ////////////////////////////////////////////////////////////////

  /**
   * Return the hash code of the underlying data store's id.
   */
  public int hashCode()
  {
    // Hashing by id alone stays consistent with equals, which also compares the space: equal
    // histories always share an id.
    return getId().hashCode();
  }
  
  /**
   * Does the history id and parent space match.
   */
  public boolean equals(Object o)
  {
    // Any BIHistory implementation can compare equal to this one, not only BHistory subclasses.
    if (!(o instanceof BIHistory)) return false;
    BIHistory that = (BIHistory)o;
    return that.getId().equals(this.getId()) && that.getSpace().equals(this.getSpace());
  }
  
  /**
   * The category mask for a history is looked up by its nav ord.
   * 
   * @return the history's category mask.
   */
  public BCategoryMask getCategoryMask()
  {
    // With no space the nav ord is null, and that null is what gets looked up.
    return BCategoryService.getService().getCategoryMask(this.getNavOrd());
  }
  
  /**
   * The applied category mask for a history is looked up by its nav ord.
   * 
   * @return the history's applied category mask.
   */
  public BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(this.getNavOrd());
  }
  
  ////////////////////////////////////////////////////////////////
  // Ord target
  ////////////////////////////////////////////////////////////////
  /**
   * Readable if the target grants operator read.
   */
  public boolean canRead(OrdTarget t)
  {
    return t.getPermissionsForTarget().hasOperatorRead();
  }
  
  /**
   * Writable if the target grants admin write.
   */
  public boolean canWrite(OrdTarget t)
  {
    return t.getPermissionsForTarget().hasAdminWrite();
  }


  /**
   * Always false, cannot invoke actions on a history.
   */
  public boolean canInvoke(OrdTarget t)
  {
    return false;
  }
  
  
  /**
   * Return the history space.
   */
  public BSpace getSpace()
  {
    return this.space;
  }
  
  /**
   * Return the history's space's host.
   */
  public BHost getHost() 
  {
    // Without a space, host and session are null and isMounted is false.
    return space == null ? null : space.getHost();
  }

  /**
   * Return the history's space's session.
   */
  public BISession getSession() 
  {
    return space == null ? null : space.getSession();
  }

  /**
   * Return true if the history's space has a host.
   */
  public boolean isMounted()
  {
    return getHost() != null;
  }
  
  /**
   * Get the absolute ord: the space's absolute ord followed by the ord in space.
   */
  public BOrd getAbsoluteOrd() 
  {
    if (space == null) return null;
    return BOrd.make(space.getAbsoluteOrd(), getOrdInSpace());
  }

  /**
   * Get the host relative ord: the session's ord in host followed by the ord in session.
   */
  public BOrd getOrdInHost() 
  {
    BISession session = getSession();
    if (session == null) return null;
    BOrd parent = session.getOrdInHost();
    // Null when there is no session or the session has no ord in host.
    if (parent == null) return null;
    return BOrd.make(parent, getOrdInSession());
  }

  /**
   * Get the session relative ord, same as the ord in space.
   */
  public BOrd getOrdInSession() 
  {
    return getOrdInSpace();
  }

  /**
   * Get the ord relative to its space.  Ex: history:/device/history
   */
  public BOrd getOrdInSpace() 
  {
    return BOrd.make("history:" + getId());
  }
  
  ////////////////////////////////////////////////////////////////
  // BINavNode interface
  ////////////////////////////////////////////////////////////////

  public String getNavName()
  {
    return getId().getHistoryName();
  }
  
  public String getNavDescription(Context cx)
  {
    return getConfig().toString();
  }
  
  public BINavNode getNavParent()
  {
    return getHistorySpace().getDevice(getId().getDeviceName());
  }

  public boolean hasNavChildren() 
  {
    return false;
  }
  
  public BINavNode getNavChild(String name) 
  {
    return null;
  }
  
  public BINavNode resolveNavChild(String name) 
    throws UnresolvedException
  {
    throw new UnresolvedException();
  }
  
  public BINavNode[] getNavChildren() 
  {
    return new BINavNode[0];
  }

  public BOrd getNavOrd()
  {
    BSpace space = getSpace();
    if (space == null) return null;
    // This is built on the space's nav ord, which the category mask lookups key on. getAbsoluteOrd
    // uses the space's absolute ord instead. Normalized, the history's query stands in place of
    // the space's (as a device's nav ord extends the space's query).
    return BOrd.make(space.getNavOrd(), "history:" + getId()).normalize();
  }

  public BIcon getNavIcon()
  {
    return getIcon();
  }
  
  public int getNavHashCode()
  {
    return getId().hashCode();
  }
  
  public boolean isNavEqual(BINavNode o)
  {
    // Unlike equals, the space is not compared here.
    if (!(o instanceof BIHistory)) return false;
    return getId().equals(((BIHistory)o).getId());
  }
  
  ////////////////////////////////////////////////////////////////
  // Collection
  ////////////////////////////////////////////////////////////////

  /**
   * @see #scan()
   */
  public Cursor cursor()
  {
    return scan();
  }

  /**
   * Always false.
   */
  public boolean isPendingMove()
  {
    return false;
  }

  /**
   * No-op.
   */
  public void setPendingMove(boolean m)
  {
  }

  public String toPathString()
  {
    return getId().encodeToString();
  }

  /**
   * Filtering is not supported, returns null.
   */
  public BICollection filter(IFilter filter)
  {
    return null;
  }

  /**
   * Unsupported.
   */
  public BIList toList()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Unsupported.
   */
  public BITable toTable()
  {
    throw new UnsupportedOperationException();
  }

  ////////////////////////////////////////////////////////////////
  // Subscription Logic for Pollable sources
  ////////////////////////////////////////////////////////////////

  /**
   * Check if this history can be subscribed, i.e. its source component
   * resolves and, if pollable, has history polling enabled.
   */
  public final boolean canSubscribe(Context cx)
  {
    try
    {
      BComponent source = getSourceComponent(cx);
      if (source == null) return false;
      // Only pollable sources carry a polling switch, so any other resolvable source can always be
      // subscribed. Any exception while resolving or checking yields false.
      if (!(source instanceof BIPollableHistorySource)) return true;

      source.lease();
      return ((BIPollableHistorySource)source).historyPollingEnabled();
    }
    catch(Exception e) {}
    return false;
  }

  /**
   * Return if this history currently has subscribers.
   */
  public final boolean isSubscribed()
  {
    // Local subscribers answer first. Otherwise the source's own count is read with a zero delta,
    // which leaves it unchanged.
    synchronized (this)
    {
      if (subscribers != null && subscribers.size() > 0) return true;
    }
    
    BComponent source = getSourceComponent(null);
    if (source == null) return false;
    
    return (updateHistorySubscriptionCount(source, 0, null) > 0);
  }
  
  /**
   * Subscribe to a pollable history's source and change its subscription 
   * count.  
   *
   * @param s History subscriber
   * @param cx Context for persistence settings
   */
  public final void subscribe(Subscriber s, Context cx)
  {
    // The source is resolved with a null context, so cx is used only for the count update.
    BComponent source = getSourceComponent(null);
    if (source == null) 
    {
      throw new HistoryException("History source could not be found for history " + this.getId());
    }
    else if (source instanceof BIPollableHistorySource)
    {
      source.lease();
      // Only a pollable source with polling disabled rejects the subscription. Non-pollable
      // sources need no check.
      if (!((BIPollableHistorySource)source).historyPollingEnabled())
      {
        throw new HistoryException("On Demand Poll is disabled for the history source " + source.getSlotPath().toDisplayString());
      }
    }
    
    // A subscriber already tied to this same source is only recorded again. The source
    // subscription and its count change once per subscriber, not once per call.
    boolean alreadySubscribed = false;
    HashMap internalLock = null;

    // first keep a reference of this subscriber
    synchronized (this)
    {
      // check if already subscribed to a different source and throw an exception
      // if it was.  Multiple subs is allowed as long as same source is subbed.
      BComponent existingSub = null;
      if (subscribers != null)
      {
        existingSub = (BComponent) subscribers.get(s);
        // Sources are compared by identity. One subscriber maps to exactly one source component
        // per history.
        if (existingSub != null && source != existingSub)
        {
          throw new HistoryException("History already subscribed to different source, must unsubscribe first.");
        }
      }

      // check if already subscribed to this source for a different purpose
      alreadySubscribed = s.isSubscribed(source);
      // The subscriber already holds this source, but this history has no record of it. Some other
      // use owns that subscription, so it is rejected rather than shared.
      if (alreadySubscribed && existingSub == null) 
      {
        throw new HistoryException("History source already subscribed to this subscriber for a different purpose, must unsubscribe before subscribing.");
      }

      // setup a reference to the new subscriber instance
      if (subscribers == null) 
      {
        subscribers = new HashMap();
      }
      subscribers.put(s, source);
      internalLock = subscribers;
    }

    // The subscribe work runs under the map captured above, not under this history. That keeps
    // other callers of this history from waiting on it. Because unsubscribe and unsubscribeAll
    // drop an emptied map, a later subscribe may lock a different map instance.
    synchronized (internalLock) 
    {
      if (!alreadySubscribed)
      {
        s.subscribe(source, 0, null);
        updateHistorySubscriptionCount(source, 1, cx);
      }
    }
  }

  /**
   * Unsubscribe to a pollable history's source and change its subscription 
   * count.  
   *
   * @param s History subscriber
   * @param cx Context for persistence settings
   */
  public final void unsubscribe(Subscriber s, Context cx)
  {
    BComponent source = null;
    HashMap internalLock = null;

    // first remove the reference to this subscriber
    synchronized (this)
    {
      // With no subscribers at all there is nothing to undo.
      if (subscribers == null) return;
      internalLock = subscribers;
      
      source = (BComponent) subscribers.get(s);
      subscribers.remove(s);
      // An emptied map is dropped, so a non-null map always has at least one entry.
      if (subscribers.size() < 1) subscribers = null;
    }

    // now unsubscribe this history from our source (if we were
    // able to resolve it)
    synchronized (internalLock)
    {
      // The count is decremented only while the subscriber still holds the source. The finally
      // detaches the subscriber even if the count update throws.
      if (source != null && s.isSubscribed(source))
      {
        try
        {
          updateHistorySubscriptionCount(source, -1, cx);
        }
        finally
        {
          s.unsubscribe(source, null);
        }
      }
    }
  }

  /**
   * Unsubscribe this history from all of its subscribers.  If the context
   * has the "skipSubscribeCount" facet set to true, the subscription
   * counts are left unchanged.
   *
   * @param cx Context for persistence settings
   */
  public final void unsubscribeAll(Context cx)
  {
    Subscriber[] subscribersArray = null;
    BComponent[] sourceComponents = null;
    HashMap internalLock = null;
    
    // first remove the references to all subscribers
    synchronized (this)
    {
      if (subscribers == null) return;
      internalLock = subscribers;

      int subCount = subscribers.size();
      if (subCount > 0)
      {
        subscribersArray = new Subscriber[subCount];
        // Subscribers and their sources are copied in matching order while the history lock is
        // held. The map is then cleared before the slower unsubscribes run.
        subscribersArray = (Subscriber[]) subscribers.keySet().toArray(subscribersArray);
        sourceComponents = new BComponent[subscribersArray.length];
        for (int i = 0; i < sourceComponents.length; i++)
        {
          sourceComponents[i] = (BComponent) subscribers.get(subscribersArray[i]);
        }
      }
      subscribers.clear();
      subscribers = null;
    }

    // now unsubscribe this history from our source (if we were
    // able to resolve it)
    synchronized (internalLock)
    {
      // A "skipSubscribeCount" facet set to true detaches the subscribers but leaves the source
      // counts as they are. A null context or null facets means the counts are decremented.
      boolean incrementSubCount = true;
      if (cx != null)
      {
        BFacets fcx = cx.getFacets();
        if (fcx != null)
        {
          incrementSubCount = !fcx.getb("skipSubscribeCount", false);
        }
      }

      // The arrays are always filled here, because a non-null map is never empty. Each failure is
      // printed and the loop goes on, so one failing source does not leave the rest subscribed.
      for (int i = 0; i < subscribersArray.length; i++)
      {
        if (subscribersArray[i] != null && subscribersArray[i].isSubscribed(sourceComponents[i]))
        {
          try
          {
            if (incrementSubCount)
            {
              updateHistorySubscriptionCount(sourceComponents[i], -1, cx);
            }
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            subscribersArray[i].unsubscribe(sourceComponents[i], null);
          }
        }
      }
    }
  }

  /**
   * Helper method for retrieving a reference to the source component.
   */
  private final BComponent getSourceComponent(Context cx)
  {
    BComponent source = null;
    
    try
    {
      BHistoryConfig conf = getConfig();
      if (conf != null)
      {
        BOrdList srcOrds = conf.getSource();
        // Only the last ord in the source list is resolved, relative to this history. An empty
        // list, a non-component target or any resolution failure gives null.
        int lastIndex = srcOrds.size() - 1;
        if (lastIndex > -1)
        {
          BObject srcObj = srcOrds.get(lastIndex).get(this, cx);
          if (srcObj instanceof BComponent)
          {
            source = (BComponent) srcObj;
          }
        }
      }
    }
    catch(Exception e) {}
    
    return source;
  }
  
  ////////////////////////////////////////////////////////////////
  // BHistory Slot Overrides
  ////////////////////////////////////////////////////////////////

  public String getDisplayName(Context cx) { return getNavDisplayName(cx); }

  public String getDisplayName(Slot slot, Context cx)
  {
    Slot actualSlot = slot;
    if (actualSlot instanceof HistorySlot)
    {
      // Slots handed out by getSlot and its peers are unwrapped before the config is asked.
      actualSlot = ((HistorySlot) actualSlot).slot;
    }

    BHistoryConfig config = getConfig();
    return config.getDisplayName(actualSlot, cx);
  }

  public BFacets getSlotFacets(Slot slot)
  {
    Slot actualSlot = slot;
    if (actualSlot instanceof HistorySlot)
    {
      actualSlot = ((HistorySlot) actualSlot).slot;
    }

    BHistoryConfig config = getConfig();
    return config.getSlotFacets(actualSlot);
  }

  public String propertyValueToString(Property prop, Context cx)
  {
    Property actualProp = prop;
    if (actualProp instanceof HistoryProperty)
    {
      actualProp = (Property) ((HistoryProperty) actualProp).slot;
    }

    BHistoryConfig config = getConfig();
    return config.propertyValueToString(actualProp, cx);
  }

  /**
   * @see javax.baja.sys.BObject#getSlot(String)
   */
  public Slot getSlot(String name)
  {
    BHistoryConfig config = getConfig();
    Slot actualSlot = config.getSlot(name);
    if (actualSlot == null) return null;

    // Config slots are wrapped with this history's type. Calls that later receive them unwrap them
    // back to the config's slot.
    return HistoryProperty.makeSlot(getType(), actualSlot);
  }
  
  /**
   * @see javax.baja.sys.BObject#getProperty(String)
   */
  public Property getProperty(String name)
  {
    BHistoryConfig config = getConfig();
    Property actualProp = config.getProperty(name);
    if (actualProp == null) return null;

    return HistoryProperty.makeProperty(getType(), actualProp);
  }

  /**
   * @see javax.baja.sys.BObject#getSlotCount() 
   */
  public int getSlotCount()
  {
    BHistoryConfig config = getConfig();
    return config.getSlotCount();
  }
  
  /**
   * @see javax.baja.sys.BObject#getSlotCount(Class)
   */
  public int getSlotCount(Class type)
  {
    BHistoryConfig config = getConfig();
    return config.getSlotCount(type);
  }
  
  /**
   * @see javax.baja.sys.BObject#getSlotsArray()
   */
  public Slot[] getSlotsArray()
  {
    BHistoryConfig config = getConfig();
    Slot[] slots = config.getSlotsArray();
    
    int count = 0;
    if (slots != null) count = slots.length;
    
    // Null or empty arrays are returned as they are. Otherwise each slot is wrapped, as in
    // getSlot.
    if (count < 1)
    {
      return slots;
    }
    else
    {
      
      Slot[] newSlots = new Slot[count];
      for (int i = 0; i < count; i++)
      {
        newSlots[i] = HistoryProperty.makeSlot(getType(), slots[i]);
      }
      
      return newSlots;
    }
  }

  /**
   * @see javax.baja.sys.BObject#getSlots()
   */
  public SlotCursor getSlots()
  {
    BHistoryConfig config = getConfig();
    SlotCursor slotsCursor = config.getSlots();
    if (slotsCursor == null) return null;
    
    return new HistorySlotCursor(this, slotsCursor);
  }

  /**
   * @see javax.baja.sys.BObject#getPropertiesArray()
   */
  public Property[] getPropertiesArray()
  {
    BHistoryConfig config = getConfig();
    Property[] props = config.getPropertiesArray();
    
    int count = 0;
    if (props != null) count = props.length;
    
    if (count < 1)
    {
      return props;
    }
    else
    {
      Property[] newProps = new Property[count];
      for (int i = 0; i < count; i++)
      {
        newProps[i] = HistoryProperty.makeProperty(getType(), props[i]);
      }
      
      return newProps;
    }
  }

  /**
   * @see javax.baja.sys.BObject#getFrozenPropertiesArray()
   */
  public Property[] getFrozenPropertiesArray()
  {
    BHistoryConfig config = getConfig();
    Property[] props = config.getFrozenPropertiesArray();
    
    int count = 0;
    if (props != null) count = props.length;
    
    if (count < 1)
    {
      return props;
    }
    else
    {
      Property[] newProps = new Property[count];
      for (int i = 0; i < count; i++)
      {
        newProps[i] = HistoryProperty.makeProperty(getType(), props[i]);
      }
      
      return newProps;
    }
  }

  /**
   * @see javax.baja.sys.BObject#getDynamicPropertiesArray()
   */
  public Property[] getDynamicPropertiesArray()
  {
    BHistoryConfig config = getConfig();
    Property[] props = config.getDynamicPropertiesArray();
    
    int count = 0;
    if (props != null) count = props.length;
    
    if (count < 1)
    {
      return props;
    }
    else
    {
      Property[] newProps = new Property[count];
      for (int i = 0; i < count; i++)
      {
        newProps[i] = HistoryProperty.makeProperty(getType(), props[i]);
      }
      
      return newProps;
    }
  }
  
  /**
   * @see javax.baja.sys.BObject#getProperties()
   */
  public SlotCursor getProperties()
  {
    BHistoryConfig config = getConfig();
    SlotCursor propsCursor = config.getProperties();
    if (propsCursor == null) return null;
    
    return new HistorySlotCursor(this, propsCursor);
  }

  /**
   * @see javax.baja.sys.BObject#loadSlots()
   */
  public BComplex loadSlots()
  {
    // Slots live in the config, so there is nothing to load here and null is returned.
    return null;
  }

  /**
   * @see javax.baja.sys.BObject#lease(int, long)
   */
  public void lease(int flags, long leaseTime)
  {
  }

  /**
   * @see javax.baja.sys.BObject#lease()
   */
  public void lease()
  {
  }

  /**
   * @see javax.baja.sys.BObject#get(Property)
   */
  public BValue get(Property property)
  {
    Property actualProp = property;
    if (actualProp instanceof HistoryProperty)
    {
      actualProp = (Property) ((HistoryProperty) actualProp).slot;
    }

    BHistoryConfig config = getConfig();
    return config.get(actualProp);
  }
  
  /**
   * @see javax.baja.sys.BObject#get(String)
   */
  public BValue get(String slotName)
  {
    // The name goes straight to the config, with no wrapper to undo.
    BHistoryConfig config = getConfig();
    return config.get(slotName);
  }

  /**
   * Set a value for a slot in the config.  For a fox history space the
   * change is sent over the channel; for a history database a modified
   * copy of the config is stored and the change is also made on the
   * history's source, if it can be reached.
   * 
   * @see javax.baja.sys.BObject#set(javax.baja.sys.Property, javax.baja.sys.BValue, javax.baja.sys.Context)
   */
  public void set(Property property, BValue value, Context cx)
  {
    String name = property.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;
    BIPropertyContainer source = null;
    
    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().setProperty(getId(), name, value, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not set value on history config, invalid space type " + space.getType());
        return;
      }
      
      // nothing to do if both the config and the source already hold this value
      BValue curValue = get(property);
      // The early return needs both the config and the source to already hold an equal value. With
      // an unreachable source, the config is still rewritten. The source found here is reused
      // below instead of being resolved again.
      if (value.equivalent(curValue)) 
      {
        source = getPropertySource(cx);
        if (source != null && curValue.equivalent(source.get(name))) 
        {
          return;
        }
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      // Changes go to a copy of the persisted config, which is stored in the finally below. The
      // live config object is not edited in place.
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);
      
      // set the requested modification to the copy now
      Property prop = newConfig.getProperty(name);
      BValue copyVal = value.newCopy(true);
      newConfig.set(prop, copyVal, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      // Runtime exceptions propagate after logging. Checked ones are logged, and the call ends
      // before the source is touched.
      log.error("Could not set value on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }
    
    // now figure out where to source the modification and perform the change
    try
    {
      if (source == null) source = getPropertySource(cx);

      if (source != null)
      {
        BValue copyVal = value.newCopy(true);

        // modify at our source level
        source.loadSlots();
        Property srcProp = source.getProperty(name);
        try
        {
          // A mounted but stopped source may not have the slot loaded yet. It is leased and looked
          // up again before the slot is treated as missing.
          if (srcProp == null && shouldLease(source))
          {
            source.lease();
            srcProp = source.getProperty(name);
          }
          if (srcProp == null)
          {
            throw new NoSuchSlotException("No src prop");
          }
          
          // remove the slot if we are backing it out to the default value
          if (srcProp.isDynamic() && 
              property.isFrozen() &&
              name.equals("systemTags") &&
              property.isEquivalentToDefaultValue(value))
          {
            // When the frozen config property is reset to its default, a dynamic systemTags on the
            // source is removed instead of being set to the default.
            source.remove(srcProp, cx);
          }
          else
          {
            source.set(srcProp, copyVal, cx);
            // When the source is itself a BHistoryConfig held by a BIHistorySource, the source
            // write is what keeps the change. The copied config is then not stored.
            if (source instanceof BHistoryConfig &&
                ((BHistoryConfig) source).getParent() instanceof BIHistorySource)
            {
              // don't store the copied config
              newConfig = null;
            }
          }
        }
        catch(NoSuchSlotException nsse)
        {
          // add the slot at the source, unless a frozen systemTags
          // is being set back to its default value
          if (!property.isDynamic() &&
              name.equals("systemTags") &&
              property.isEquivalentToDefaultValue(value)) { }
          else
          {
            // A missing source slot is added with the flags and facets the config has for it, or 0
            // and null if the config lacks it too. A frozen systemTags being reset to its default
            // is not added.
            BHistoryConfig config = getConfig();
            Property origProp = config.getProperty(name);
            int origFlags = 0;
            if (origProp != null) origFlags = config.getFlags(origProp);
  
            BFacets origFacets = null;
            if (origProp != null) origFacets = config.getSlotFacets(origProp);
  
            source.add(name, copyVal, origFlags, origFacets, cx);
          }
        }
      }
      else if (log.isLoggable(2) && 
          (getSlot(name) != null && getSlot(name).isDynamic() && (getFlags(getSlot(name)) & 0x4000) == 0))
      {
        // The message treats slots carrying 0x4000 as metadata. Only dynamic slots without that
        // flag are warned about, and only when level 2 is loggable.
        StringBuffer buf = new StringBuffer();
        buf.append("Trying to set a non-metadata property ('");
        buf.append(name).append("') on a history (");
        buf.append(getId().toString());
        buf.append(") with an unreachable source.  Changes to non-metadata ");
        buf.append("properties may not be persisted for histories with an unreachable source.");
        log.warning(buf.toString());
      }
    }
    finally
    {
      // This runs even when the source update throws, so the database config still receives the
      // requested change.
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Set a value for a slot in the config.  For a fox history space the
   * change is sent over the channel; for a history database a modified
   * copy of the config is stored and the change is also made on the
   * history's source, if it can be reached.
   * 
   * @see javax.baja.sys.BObject#set(java.lang.String, javax.baja.sys.BValue)
   */
  public void set(String slotName, BValue value)
  {
    // The property is fetched up front for the systemTags checks below. It is already wrapped as a
    // HistoryProperty.
    Property property = getProperty(slotName);
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;
    BIPropertyContainer source = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().setProperty(getId(), slotName, value, null);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not set value on history config, invalid space type " + space.getType());
        return;
      }

      // nothing to do if both the config and the source already hold this value
      BValue curValue = get(slotName);
      if (value.equivalent(curValue))
      {
        source = getPropertySource(null);
        if (source != null && curValue.equivalent(source.get(slotName)))
        {
          return;
        }
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // set the requested modification to the copy now
      BValue copyVal = value.newCopy(true);
      // Unlike set(Property, BValue, Context), no audit context is attached here, and the source
      // is also written without a context.
      newConfig.set(slotName, copyVal);
    }
    catch(Exception e)
    {
      log.error("Could not set value on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    // now figure out where to source the modification and perform the change
    try
    {
      if (source == null) source = getPropertySource(null);
      if (source != null)
      {
        BValue copyVal = value.newCopy(true);

        // modify at our source level
        source.loadSlots();
        Property srcProp = source.getProperty(slotName);
        try
        {
          if (srcProp == null && shouldLease(source))
          {
            source.lease();
            srcProp = source.getProperty(slotName);
          }
          if (srcProp == null)
          {
            throw new NoSuchSlotException("No src prop");
          }

          if (srcProp.isDynamic() &&
            property.isFrozen() &&
            slotName.equals("systemTags") &&
            property.isEquivalentToDefaultValue(value))
          {
            source.remove(srcProp, null);
          }
          else
          {
            source.set(slotName, copyVal);
            if (source instanceof BHistoryConfig && 
                ((BHistoryConfig) source).getParent() instanceof BIHistorySource)
            {
              // don't store the copied config
              newConfig = null;
            }
          }
        }
        catch(NoSuchSlotException nsse)
        {
          if (!property.isDynamic() && 
              slotName.equals("systemTags") && 
              property.isEquivalentToDefaultValue(value)) { }
          else
          {
            BHistoryConfig config = getConfig();
            Property origProp = config.getProperty(slotName);
            int origFlags = 0;
            if (origProp != null) origFlags = config.getFlags(origProp);

            BFacets origFacets = null;
            if (origProp != null) origFacets = config.getSlotFacets(origProp);

            source.add(slotName, copyVal, origFlags, origFacets, null);
          }
        }
      }
      else if (log.isLoggable(2) &&
                (getSlot(slotName) != null && getSlot(slotName).isDynamic() && (getFlags(getSlot(slotName)) & 0x4000) == 0))
      {
          StringBuffer buf = new StringBuffer();
          buf.append("Trying to set a non-metadata property ('");
          buf.append(slotName).append("') on a history (");
          buf.append(getId().toString());
          buf.append(") with an unreachable source.  Changes to non-metadata ");
          buf.append("properties may not be persisted for histories with an unreachable source.");
          log.warning(buf.toString());
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Get the flags of the slot in the config.  When the source is
   * unreachable, flag 1 is added to frozen slots and to slots without
   * the metadata flag (0x4000).
   *
   * @param slot the slot
   * @return the flags of the slot
   */
  public int getFlags(Slot slot)
  {
    Slot actualSlot = slot;
    if (actualSlot instanceof HistorySlot)
    {
      actualSlot = ((HistorySlot) actualSlot).slot;
    }

    BHistoryConfig config = getConfig();
    int resultFlags = config.getFlags(actualSlot);
    // With no reachable source, bit 1 is added to frozen slots and to slots lacking 0x4000. For
    // example, config flags 0 become 1, while a dynamic slot with 0x4000 keeps 0x4000.
    if (getPropertySource(null) == null)
    {
      if (actualSlot.isFrozen() || (resultFlags & 0x4000) == 0)
      {
        resultFlags |= 1;
      }
    }
    return resultFlags;
  }

  /**
   * Set the flags of an existing slot.
   */
  public void setFlags(Slot slot, int propFlags, Context cx)
  {
    String name = slot.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().setPropertyFlags(getId(), name, propFlags, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not set flags on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // set the requested modification to the copy now
      Slot configSlot = newConfig.getSlot(name);
      newConfig.setFlags(configSlot, propFlags, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not set flags on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);

      // setup at our source level as well (if we have a source)
      if (source != null)
      {
        // make the change at our source level
        source.loadSlots();
        Slot srcSlot = source.getSlot(name);
        if (srcSlot == null && shouldLease(source))
        {
          source.lease();
          srcSlot = source.getSlot(name);
        }
        // Without a source slot, even after leasing, the source is left alone unless it is a
        // BHistoryConfig.
        if (srcSlot != null || source instanceof BHistoryConfig)
        {
          source.setFlags(srcSlot, propFlags, cx);
        }
      }
      else if (log.isLoggable(2) &&
                slot.isDynamic() &&
                (propFlags & 0x4000) == 0)
      {
          StringBuffer buf = new StringBuffer();
          buf.append("Trying to set non-metadata flags on slot ('");
          buf.append(name).append("') on a history (");
          buf.append(getId().toString());
          buf.append(") with an unreachable source.  Non-metadata ");
          buf.append("properties may not be persisted for histories with an unreachable source.");
          log.warning(buf.toString());
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Add a new property to this config
   */
  public Property add(String name, BValue value, int propFlags, BFacets facets, Context cx)
  {
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;
    Property result = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().addProperty(getId(), name, value, propFlags, facets, cx);
        // Over fox the property is created remotely, so no local Property is returned.
        return null;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not add value on history config, invalid space type " + space.getType());
        return null;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // set the requested modification to the copy now
      BValue copyVal = value.newCopy(true);
      result = newConfig.add(name, copyVal, propFlags, facets, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not add value on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return null;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);

      // add this to our source component
      if (source != null)
      {
        source.loadSlots();
        if (shouldLease(source)) source.lease();

        // An existing source property is overwritten in value, flags and facets rather than added
        // again.
        Property srcProp = source.getProperty(name);
        if (srcProp == null)
        {
          // The caller's value goes to the source. The config copy received its own copy made with
          // newCopy(true) above.
          source.add(name, value, propFlags, facets, cx);
        }
        else
        {
          source.set(srcProp, value, cx);
          source.setFlags(srcProp, propFlags, cx);
          source.setFacets(srcProp, facets, cx);
        }

        if (source instanceof BHistoryConfig &&
            ((BHistoryConfig) source).getParent() instanceof BIHistorySource)
        {
          // don't store the copied config
          newConfig = null;
        }
      }
      else if (log.isLoggable(2) && (propFlags & 0x4000) == 0)
      {
        StringBuffer buf = new StringBuffer();
        buf.append("Trying to add a non-metadata property ('");
        buf.append(name).append("') on a history (");
        buf.append(getId().toString());
        buf.append(") with an unreachable source.  Changes to non-metadata ");
        buf.append("properties may not be persisted for histories with an unreachable source.");
        log.warning(buf.toString());
      }

      // return the newly created property
      if (result == null) return null;
      // The returned property comes from the config copy, wrapped for this history.
      return HistoryProperty.makeProperty(getType(), result);
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Remove the specified slot (via its name) from this history's config
   */
  public void remove(String slotName, Context cx)
  {
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    NoSuchSlotException noSlotExcept = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().removeProperty(getId(), slotName, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not remove value on history config, invalid space type " +
          space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // remove the requested property from this copy
      newConfig.remove(slotName, getHistoryAuditContext(cx, getId()));
    }
    catch(NoSuchSlotException nsse)
    {
      // A slot missing from the config does not stop the source removal. The error is held and
      // thrown afterwards.
      noSlotExcept = nsse;
    }
    catch(Exception e)
    {
      log.error("Could not remove value on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }


    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();
        Slot srcSlot = source.getSlot(slotName);
        // Leasing happens only when the lookup failed. The removal by name is attempted either
        // way.
        if (srcSlot == null && shouldLease(source))
        {
          source.lease();
        }
        try
        {
          source.remove(slotName, cx);
          if (source instanceof BHistoryConfig &&
            ((BHistoryConfig) source).getParent() instanceof BIHistorySource)
          {
            // don't store the copied config
            newConfig = null;
          }
        }
        catch(NoSuchSlotException nsse)
        {
          // keep the first missing slot error
          if (noSlotExcept == null)
          {
            noSlotExcept = nsse;
          }
        }
      }

      // The first missing-slot error wins: the config's if it had one, else the source's. The
      // finally still stores the copy, which is unchanged when the config lacked the slot.
      if (noSlotExcept != null)
      {
        throw noSlotExcept;
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Equivalent to remove(prop.getName(), cx).
   *
   * @see javax.baja.sys.BObject#remove(javax.baja.sys.Property)
   */
  public void remove(Property prop, Context cx)
  {
    NoSuchSlotException noSlotExcept = null;

    // Same flow as remove(String, Context), keyed by the property's name.
    String slotName = prop.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().removeProperty(getId(), slotName, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not remove value on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // remove the requested property from this copy
      newConfig.remove(slotName, getHistoryAuditContext(cx, getId()));
    }
    catch(NoSuchSlotException nsse)
    {
      noSlotExcept = nsse;
    }
    catch(Exception e)
    {
      log.error("Could not remove value on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();
        Slot srcSlot = source.getSlot(slotName);
        if (srcSlot == null && shouldLease(source))
        {
          source.lease();
        }
        try
        {
          source.remove(slotName, cx);
          if (source instanceof BHistoryConfig &&
            ((BHistoryConfig) source).getParent() instanceof BIHistorySource)
          {
            // don't store the copied config
            newConfig = null;
          }
        }
        catch(NoSuchSlotException nsse)
        {
          // keep the first missing slot error
          if (noSlotExcept == null)
          {
            noSlotExcept = nsse;
          }
        }
      }

      if (noSlotExcept != null)
      {
        throw noSlotExcept;
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Remove all slots from this history's config and from its source.
   *
   * @see javax.baja.sys.BObject#removeAll(javax.baja.sys.Context)
   */
  public void removeAll(Context cx) 
  {
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().removeAllProperties(getId(), cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not remove all properties on history config, invalid space type " + 
          space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      BHistoryConfig oldConfig = (BHistoryConfig)historyDb.getConfig(getId());
      newConfig = (BHistoryConfig) oldConfig.newCopy(true);
      
      // remove all properties from this copy
      newConfig.removeAll(getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not remove all properties on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();
        if (shouldLease(source)) source.lease();
        // Every slot the source holds is removed, not only the ones the config mirrors.
        source.removeAll(cx);

        if (source instanceof BHistoryConfig &&
          ((BHistoryConfig) source).getParent() instanceof BIHistorySource)
        {
          // don't store the copied config
          newConfig = null;
        }
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }
  
  /**
   * Rename a property in the config and on the source, if it has it.
   */
  public void rename(Property prop, String newName, Context cx)
  {
    String slotName = prop.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().renameProperty(getId(), slotName, newName, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not rename property on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // now rename the property on the new config
      Property configProp = newConfig.getProperty(slotName);
      newConfig.rename(configProp, newName, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not rename property on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }


    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();

        // lease the source if the property isn't loaded yet
        Property srcProp = source.getProperty(slotName);
        if (srcProp == null && shouldLease(source))
        {
          source.lease();
          srcProp = source.getProperty(slotName);
        }
        if (srcProp != null || source instanceof BHistoryConfig)
        {
          source.rename(srcProp, newName, cx);
        }
      }
      else if (log.isLoggable(2) &&
        prop != null && prop.isDynamic() &&
        (getFlags(prop) & 0x4000) == 0)
      {
        StringBuffer buf = new StringBuffer();
        buf.append("Trying to rename a non-metadata property ('");
        buf.append(slotName).append("') on a history (");
        buf.append(getId().toString());
        buf.append(") with an unreachable source.  Changes to non-metadata ");
        buf.append("properties may not be persisted for histories with an unreachable source.");
        log.warning(buf.toString());
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Set the facets for a slot in this config
   */
  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    String name = slot.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().setPropertyFacets(getId(), name, facets, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not set facets on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // set the requested modification to the copy now
      Slot configSlot = newConfig.getSlot(name);
      newConfig.setFacets(configSlot, facets, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not set facets on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();
        Slot srcSlot = source.getSlot(name);
        if (srcSlot == null && shouldLease(source))
        {
          source.lease();
          srcSlot = source.getSlot(name);
        }
        if (srcSlot != null || source instanceof BHistoryConfig)
        {
          source.setFacets(srcSlot, facets, cx);
        }
      }
      else if (log.isLoggable(2) &&
                slot != null &&
                slot.isDynamic() &&
                (getFlags(slot) & 0x4000) == 0)
      {
          StringBuffer buf = new StringBuffer();
          buf.append("Trying to set facets on a non-metadata slot ('");
          buf.append(name).append("') on a history (");
          buf.append(getId().toString());
          buf.append(") with an unreachable source.  Changes to non-metadata ");
          buf.append("properties may not be persisted for histories with an unreachable source.");
          log.warning(buf.toString());
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Reorder this config to match the order specified by the array.
   *
   * @see javax.baja.sys.BObject#reorder(javax.baja.sys.Property[], javax.baja.sys.Context)
   */
  public void reorder(Property[] propOrder, Context cx)
  {
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    // Names are captured because the caller's Property objects need not belong to the config copy
    // or the source. Each container resolves its own properties by name.
    int count = propOrder.length;
    String[] propNames = new String[count];
    for (int i = 0; i < count; i++)
    {
      propNames[i] = propOrder[i].getName();
    }

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().reorderProperties(getId(), propNames, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not reorder properties on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // reorder the new config to mirror what was requested
      Property[] configProps = new Property[count];
      for (int i = 0; i < configProps.length; i++)
      {
        // A name the config copy does not know leaves a null in this array.
        configProps[i] = newConfig.getProperty(propNames[i]);
      }
      newConfig.reorder(configProps, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not reorder properties on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();
        if (shouldLease(source)) source.lease();

        // reference the actual properties now
        Array srcProps = new Array(Property.class);
        // Requested names come first, in the given order, and names the source lacks are skipped.
        // Source dynamics that were not named are appended in their current order. For example, a
        // request of [b, a] on a source with dynamics [a, b, c] gives [b, a, c].
        for (int i = 0; i < count; i++)
        {
          Property prop = source.getProperty(propNames[i]);
          if (prop != null)
          {
            srcProps.add(prop);
          }
        }

        // gather up extra source props too (dynamics only)
        Property[] otherProps = source.getDynamicPropertiesArray();
        int otherCount = 0;
        if (otherProps != null)
          otherCount = otherProps.length;
        for (int i = 0; i < otherCount; i++)
        {
          if (!srcProps.contains(otherProps[i]))
          {
            srcProps.add(otherProps[i]);
          }
        }

        // now reorder at our source
        source.reorder((Property[]) srcProps.trim(), cx);
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Reorder a property to the top of the list.
   */
  public void reorderToTop(Property prop, Context cx)
  {
    String name = prop.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().reorderPropertyToTop(getId(), name, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not reorder property to top on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // reorder the copied config
      Property configProp = newConfig.getProperty(name);
      newConfig.reorderToTop(configProp, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not reorder property to top on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();

        Property srcProp = source.getProperty(name);
        if (srcProp == null && shouldLease(source))
        {
          source.lease();
          srcProp = source.getProperty(name);
        }
        if (srcProp != null || source instanceof BHistoryConfig)
        {
          source.reorderToTop(srcProp, cx);
        }
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  /**
   * Reorder a property to the bottom of the list.
   */
  public void reorderToBottom(Property prop, Context cx)
  {
    String name = prop.getName();
    BHistoryDatabase historyDb = null;
    BHistoryConfig newConfig = null;

    try
    {
      // fox space, forward over the channel
      if (space instanceof BFoxHistorySpace)
      {
        ((BFoxHistorySpace) space).channel().reorderPropertyToBottom(getId(), name, cx);
        return;
      }
      else if (!(space instanceof BHistoryDatabase))
      {
        log.error("Could not reorder property to bottom on history config, invalid space type " + space.getType());
        return;
      }

      // get a copy of the persisted config, we'll use it later
      historyDb = (BHistoryDatabase) space;
      newConfig = (BHistoryConfig) historyDb.getConfig(getId()).newCopy(true);

      // reorder the copied config
      Property configProp = newConfig.getProperty(name);
      newConfig.reorderToBottom(configProp, getHistoryAuditContext(cx, getId()));
    }
    catch(Exception e)
    {
      log.error("Could not reorder property to bottom on history config.", e);
      if (e instanceof RuntimeException)
      {
        throw (RuntimeException) e;
      }
      return;
    }

    try
    {
      // now figure out where to source the modification and perform the change
      BIPropertyContainer source = getPropertySource(cx);
      if (source != null)
      {
        source.loadSlots();

        Property srcProp = source.getProperty(name);
        if (srcProp == null && shouldLease(source))
        {
          source.lease();
          srcProp = source.getProperty(name);
        }
        if (srcProp != null || source instanceof BHistoryConfig)
        {
          source.reorderToBottom(srcProp, cx);
        }
      }
    }
    finally
    {
      if (historyDb != null && newConfig != null)
      {
        historyDb.setConfig(newConfig);
      }
    }
  }

  ////////////////////////////////////////////////////////////////
  // Property Source Helper Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Find the container on the source component that holds this
   * history's config: a HistoryImport's config overrides, the source
   * itself if it is the config, or a config property of the source.
   */
  private final BIPropertyContainer getPropertySource(Context cx)
  {
    BIPropertyContainer propContainer = null;
    BComponent source = null;

    try
    {
      source = getSourceComponent(cx);
    }
    catch(Exception e)
    {
      if (log.isTraceOn())
      {
        log.trace("Cannot find source component for history " + getId(), e);
      }
    }
    if (source == null) return null;

    source.loadSlots();

    boolean leaseIt = false;
    // A source that is mounted but not running has its child configs leased, so their ids can be
    // read.
    if (!source.isRunning() && source.isMounted()) leaseIt = true;
    
    if (historyImportType == null)
    {
      // The type is resolved by type spec on first use and cached in the static field.
      historyImportType = BTypeSpec.make("driver", "HistoryImport").getResolvedType();
    }
    // Lookup order is: a HistoryImport's configOverrides container; then the source itself, when
    // it is the config with this history's id; then the first config property of the source whose
    // id matches. Otherwise the result is null.
    if (source.getType().is(historyImportType))
    {
      BValue histSlotVal = source.get("configOverrides");
      // A configOverrides value that is not a property container falls through to the other
      // lookups.
      if (histSlotVal instanceof BIPropertyContainer)
      {
        return (BIPropertyContainer) histSlotVal;
      }
    }

    BHistoryId myId = getId(); 
    if (source instanceof BHistoryConfig)
    {
      BHistoryConfig srcConfig = (BHistoryConfig) source;
      if (myId.equals(srcConfig.getId())) return source;
    }

    for (SlotCursor c = source.getProperties(); c.next(BHistoryConfig.class); )
    {
      BHistoryConfig srcConfig = (BHistoryConfig) c.get();
      srcConfig.loadSlots();
      if (leaseIt) srcConfig.lease();
      
      if (!myId.equals(srcConfig.getId()))
      {
        srcConfig = null;
        continue;
      }
      propContainer = srcConfig;

      break;
    }

    return propContainer;
  }

  /**
   * Return true if the container is a component that is mounted but not running.
   */
  private static final boolean shouldLease(BIPropertyContainer propContainer)
  {
    // Only components are considered here. Any other container reports false.
    if (!(propContainer instanceof BComponent)) return false;
    BComponent comp = (BComponent) propContainer;

    boolean leaseIt = false;
    if (!comp.isRunning() && comp.isMounted()) leaseIt = true;
    return leaseIt;
  }

  ////////////////////////////////////////////////////////////////
  // Helper methods
  ////////////////////////////////////////////////////////////////
  
  /**
   * Wrap the context with audit facets naming the history's slot path.
   */
  private static final Context getHistoryAuditContext(Context cx, BHistoryId historyId)
  {
    // Without a context no audit facets are added, and null is passed on.
    if (cx == null) return cx;
    
    try
    {
      // build a slot path to this history first
      String[] names = new String[2];
      names[0] = SlotPath.escape(historyId.getDeviceName());
      names[1] = SlotPath.escape(historyId.getHistoryName());
      // The history is named by a "history" slot path made of the escaped device name and then the
      // escaped history name, so each name stays a single path segment.
      SlotPath historySlotPath = new SlotPath("history", names);
      
      // now build a new context and inject the bits
      BFacets mods = BFacets.make(
          "auditTargetSlotPathScheme", BString.make(historySlotPath.getScheme()),
          "auditTargetSlotPathBody", BString.make(historySlotPath.getBody()));
      cx = new BasicContext(cx, mods);
    }
    catch(Throwable t) {}
    return cx;
  }
  
  /**
   * Get the history display name format.
   * 
   * @return format or null if doesn't exist or is empty format string.
   */
  public static BFormat getHistoryDisplayNameFormat(BIHistory h)
  {
    try
    {
      BValue value = h.get("historyDisplayName");
      if (!(value instanceof BFormat))
        return null;
      
      BFormat f = (BFormat)value;
      // An empty format string counts as no format. Any lookup failure also yields null.
      if (f.getFormat().length()==0)
        return null;
      
      return f;
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  /**
   * Set the history display name format.  A null or empty format
   * removes an existing display name.
   */
  public static void setHistoryDisplayNameFormat(BIHistory h, BFormat f, Context cx)
  {
    BFormat existing = (BFormat)h.get("historyDisplayName");
    boolean displayNameExists = (existing != null);
    
    // A non-empty format replaces the existing value in place or is added as a new property. A
    // null or empty format only removes a display name that is already there.
    if ((f != null) && (f.getFormat().length()!=0))
    {
      if (displayNameExists)
      {
        h.set(h.getProperty("historyDisplayName"), f, cx);
      }
      else
      {
        h.add("historyDisplayName", f, 4, BFacets.NULL, cx);
      }
    }
    else
    {
      if (displayNameExists)
        h.remove("historyDisplayName", cx);
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Agents
  ////////////////////////////////////////////////////////////////

  /** @see javax.baja.sys.BValue#getIcon */
  public BIcon getIcon() { return icon; }

  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);

    BHistoryRecord rec = getConfig().makeRecord();
    // The table view always moves up. For numeric trend values the chart is moved up afterwards,
    // so it ends ahead of the table.
    agents.toTop("history:HistoryTable");
    // Records that are not trend records get neither the chart nor the editor.
    if (!(rec instanceof BTrendRecord))
    {
      agents.remove("history:HistoryChart");
      agents.remove("history:HistoryEditor");
    }
    else
    {
      Property valProp = ((BTrendRecord) rec).getValueProperty();
      Type valType = rec.get(valProp).getType();
      // Boolean and dynamic enum values count as numeric here, so they keep the chart.
      boolean isNumeric = (valType == BDouble.TYPE ||
        valType == BFloat.TYPE ||
        valType == BInteger.TYPE ||
        valType == BBoolean.TYPE ||
        valType == BDynamicEnum.TYPE);
      if (!isNumeric)
      {
        agents.remove("history:HistoryChart");
      }
      else
      {
        agents.toTop("history:HistoryChart");
      }
    }

    return agents;
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("history.png");
  
  /**
   * Context requesting the full history display name.
   */
  public static final Context FULL_DISPLAY_NAME_CX = BFacets.make("fullHistoryDisplayName", true);
  
  // resolved lazily in getPropertySource
  static Type historyImportType = null;

  /**
   * Handle to use for logging.
   */
  static Log log = Log.getLog("history");

  private BHistoryId id;
  private BHistorySpace space;
  // subscriber -> source component
  private HashMap subscribers;
}
