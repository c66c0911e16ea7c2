/*
 * Serves the history space of a remote station through its Fox session. Each history operation is
 * sent to a "history" channel on the session's connection, and histories that have been fetched
 * are cached by id. navEvent handles nav events below this space's nav ord: it evicts cached
 * histories and, when history groups exist, updates the nav children maps returned for 9904, then
 * fires follow-up events marked so this space ignores them. A subscriber on the service's history
 * groupings clears those maps and queues a refresh of the Workbench nav tree when groups change.
 * init registers the listener, reads permissions and subscribes; cleanup undoes these steps and
 * clears all cached state.
 */
package com.tridium.history.fox;

import com.tridium.fox.sys.BFoxSession;
import com.tridium.fox.sys.BIFoxProxySpace;
import com.tridium.history.BHistory;
import com.tridium.history.BHistoryFolder;
import com.tridium.history.BHistoryMirror;
import com.tridium.history.BRootHistoryFolder;
import com.tridium.ui.UiEnv;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.baja.bql.RemoteQueryable;
import javax.baja.category.BCategoryMask;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryGroup;
import javax.baja.history.BHistoryGroupings;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.Array;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.TreeModel;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;

public class BFoxHistorySpace
  extends BHistorySpace
  implements BIFoxProxySpace, RemoteQueryable, NavListener
{

/////////////////////////////////////////////////////////////////
// Constructor
/////////////////////////////////////////////////////////////////

  public BFoxHistorySpace()
  {
    initFields();
  }
  
  private void initFields()
  {
    // HashMap uses MAX_CACHE_SIZE only as its initial capacity. getHistory adds entries, and
    // navEvent and cleanup remove them.
    cache = new HashMap(MAX_CACHE_SIZE);
    // Stays at BPermissions.all until init replaces it with the service's permissions for the
    // session context.
    permissions = BPermissions.all;
    // Created on demand in init, and only while subscriberLock is held.
    subscriber = null;
    subscriberLock = new Object();
    // Keys are the nav listeners registered through fw with id 9903, and every value is null. The
    // weak keys let a listener drop out once nothing else refers to it.
    weakNavListeners = new WeakHashMap();
  }

/////////////////////////////////////////////////////////////////
// Nav
/////////////////////////////////////////////////////////////////

  /**
   * Get the NavOrd for this space.
   */
  public BOrd getNavOrd()
  {
    // Built once from the session's nav ord with "|history:" appended, so a session ord S yields
    // "S|history:". cleanup resets it to null, so the next call rebuilds it.
    if (ord == null)
      ord = BOrd.make(getFoxSession().getNavOrd() + "|history:");
    return ord;
  }

  /**
   * If any group names exist, the superclass resolves the child. Otherwise the name is looked up
   * as a device through the channel, and the superclass is used only when the channel returns no
   * device. A channel failure is raised as FoxHistoryException.
   */
  public BINavNode getNavChild(String name)
  {
    // With history groups the children come from the group folders
    String[] groupNames = BHistoryService.getHistoryGroupNames(this);
      if (groupNames != null && groupNames.length > 0)
      return super.getNavChild(name);

    BHistoryDevice dev = getDevice(name);
    if (dev == null)
      return super.getNavChild(name);
    else
      return dev;
  }

  /**
   * Called from NavRoot with a navigation event.
   */
  public void navEvent(NavEvent ev)
  {
    // Don't propagate events we sent out
    if (ev.getFacets().getb("skipHistorySpaceNavEvent", false))
      return;

    // Only handle events below this space
    try
    {
      // Events are matched by a string prefix test of the parent ord against this space's nav ord.
      // If building either string throws, the event is dropped.
      if (!ev.getParentOrd().toString().startsWith(getNavOrd().toString()))
        return;
    }
    catch (Throwable t)
    {
      return;
    }

    // Propagate space event to subscribers of the space
    Object[] listeners = null;
    // The keys are copied while the lock is held, so listeners run without the lock. A listener
    // that registers or removes itself through fw during a callback therefore does not disturb the
    // loop.
    synchronized(weakNavListeners) {
      listeners = weakNavListeners.keySet().toArray();
    }      
    int len = listeners == null ? 0 : listeners.length;
    for (int i = 0; i < len; i++)
    {
      try
      {
        // A failing listener only has its stack trace printed, and the remaining listeners are
        // still called.
        if (listeners[i] instanceof NavListener)
          ((NavListener) listeners[i]).navEvent(ev);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // Only the last query of the parent ord is checked. Events whose parent does not end in a
    // HistoryQuery go to space listeners only.
    OrdQuery[] query = ev.getParentOrd().parse();
    OrdQuery lastQuery = query[query.length - 1];
    if (!(lastQuery instanceof HistoryQuery))
      return;

    HistoryQuery histQuery = (HistoryQuery) lastQuery;
    // For ids 2, 3 and 5, the affected history is evicted from the cache before any nav-children
    // work. A history query supplies the id directly. A device query builds the id from the device
    // name and the event's old child name.
    if (ev.getId() == 2 ||
        ev.getId() == 3 ||
        ev.getId() == 5)
    {
      // Remove the history from the cache
      BIHistory hist = null;
      if (histQuery.isHistoryQuery())
      {
        hist = (BIHistory) cache.remove(histQuery.getHistoryId());
      }
      else 
      {
        // Device query
        if (histQuery.isDeviceQuery())
        {
          BHistoryId id = BHistoryId.make(histQuery.getDeviceName(), ev.getOldChildName());
          hist = (BIHistory) cache.remove(id);
        }
      }
      
      // An evicted BHistory has all its subscriptions removed, with the skipSubscribeCount facet
      // passed along.
      if (hist instanceof BHistory)
        ((BHistory) hist).unsubscribeAll(BFacets.make("skipSubscribeCount", true));
    }
    
    // The nav children are only maintained when history groups exist
    String[] groupNames = BHistoryService.getHistoryGroupNames(this);
    // Without history groups, nothing beyond listener notification and cache eviction is done.
    if (groupNames == null || groupNames.length == 0)
      return;    
    
    // Get children map mapped against this space (9904 = weak nav children map)
    Map allChildren = (Map) fw(9904);
    // allChildren maps each parent node (this space or a folder) to that node's own map of
    // children. If no map is recorded for this space, nothing is updated.
    Map children = null;
    if (allChildren != null)
      children = (Map) allChildren.get(this);
    if (children == null)
      return;

    // Every event fired below carries skipHistorySpaceNavEvent, so when BNavRoot delivers it back
    // here, the first check returns at once.
    BasicContext hide = new BasicContext(ev.getContext(),
                                         BFacets.make("skipHistorySpaceNavEvent", true));

    // Only handle device and space query messages. Ignore other stuff
    if (ev.getId() == 1)
    {
      if (histQuery.isDeviceQuery())
      {
        BIHistory hist = null;
        try 
        {
          // If the new history cannot be fetched, the exception is swallowed. The method then
          // returns without touching groups or devices.
          hist = getHistory(BHistoryId.make(histQuery.getDeviceName(), ev.getNewChildName()));
        }
        catch (Exception e) {}
        if (hist == null)
          return;
          
        for (int i = 0; i < groupNames.length; i++)
        {
          // Groups with no sort properties are skipped.
          String[] propName = BHistoryService.getSortPropertiesForGroup(this, groupNames[i]);
          int len2 = propName == null ? 0 : propName.length;
          if (len2 == 0)
            continue;

          // Get the history sort property value names
          String[] names = new String[len2];
          for (int j = 0; j < len2; j++)
          {
            // A missing property or an empty string value becomes null. For sort properties [a, b]
            // with a = "X" and b unset, names is ["X", null].
            BValue p = hist.get(propName[j]);
            names[j] = null;
            if (p != null)
            {
              String n = p.toString();
              if (n != null && n.length() > 0)
                names[j] = n;
            }
          }

          // Only histories with a value for the first sort property go into the group
          if (names[0] != null)
          {
            // Add Historyspace sort root folder node if it didn't exist before
            StringBuffer s = new StringBuffer();
            s.append("history://").append(SlotPath.escape(groupNames[i]));
            String key = s.toString();

            BHistoryFolder folder = (BHistoryFolder) children.get(key); 
            
            // Folder path labels, starting with the group name
            Array labels = new Array(String.class, len2);
            labels.add(groupNames[i]);
            // A new group root is added only if the operator can read it, and it is announced on
            // its own. This history is not placed under it in this call.
            if (folder == null)
            {
              folder = new BRootHistoryFolder(this, (String[])labels.trim(), this);
              if (!folder.getPermissions(null).hasOperatorRead())
                continue;
              children.put(folder.getNavName(), folder);
              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(getNavOrd(), key, hide));
            }
            else 
            {
              BHistoryFolder root = folder;
              Map sortChildren = (Map) allChildren.get(root);
              // If no child map is recorded for the root folder, nothing is added under this
              // group.
              if (sortChildren == null)
                continue;

              // Go down the [property sort chain] map and make folders if no folders exist for the value
              for (int j = 0; j < len2; j++)
              {
                if (names[j] == null)
                {
                  // Add history mirror
                  BHistoryMirror mirror = new BHistoryMirror(hist, root);
                  String nn = mirror.getNavName();
                  sortChildren.put(nn, mirror);
                  BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(root.getNavOrd(), nn, hide));       
                  break;
                }

                s.append("/").append(SlotPath.escape(names[j]));
                key = s.toString();
                folder = (BHistoryFolder) sortChildren.get(key);
                labels.add(names[j]);
                
                // If folder missing, then make one
                if (folder == null)
                {
                  // The labels hold the group name followed by every sort value up to this level.
                  // A newly made folder is announced, and the walk stops, so the mirror is not
                  // placed inside it now.
                  folder = new BHistoryFolder(this, (String[]) labels.trim(), root);
                  sortChildren.put(folder.getNavName(), folder);
                  BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(root.getNavOrd(), key, hide));

                  break;
                }

                // Have folder, check children
                root = folder;
                // Descending requires a recorded child map for the folder. Otherwise the walk ends
                // without adding the mirror.
                sortChildren = (Map) allChildren.get(root);
                if (sortChildren == null)
                  break;

                // Add mirror into final sort folder
                if (j == len2 - 1)
                {
                  BHistoryMirror mirror = new BHistoryMirror(hist, root);
                  String nn = mirror.getNavName();
                  sortChildren.put(nn, mirror);
                  BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(root.getNavOrd(), nn, hide));       
                  break;
                }
              }
            }
          }
        }

        // Add the device to the [history:///] folder in history space
        BRootHistoryFolder space = (BRootHistoryFolder) children.get("history:///");
        if (space == null)
        {
          space = new BRootHistoryFolder(this, null, this);
          if (!space.getPermissions(null).hasOperatorRead())
            return;
          
          children.put(space.getNavName(), space);
          BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(getNavOrd(), "history:///", hide));
        }
        else 
        {
          Map grandchildren = (Map) allChildren.get(space);
          if (grandchildren == null)
            return;
          
          String devName = histQuery.getDeviceName();
          // The device is added only when its name is not already present in the root folder's
          // recorded child map.
          BHistoryDevice dev = (BHistoryDevice) grandchildren.get(devName);
          if (dev == null)
          {
            grandchildren.put(devName, new BHistoryDevice(this, devName));
            BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(space.getNavOrd(), devName, hide));
          }
        }

      }/* end of devQuery*/

      else if (histQuery.isSpaceQuery())
      {
        // Same as the device-query branch, but the device name comes from the event's new child
        // name.
        BRootHistoryFolder space = (BRootHistoryFolder) children.get("history:///");
        if (space == null)
        {
          space = new BRootHistoryFolder(this, null, this);
          if (!space.getPermissions(null).hasOperatorRead())
            return;
          
          children.put(space.getNavName(), space);
          BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(getNavOrd(), "history:///", hide));
        }
        else 
        {
          Map grandchildren = (Map) allChildren.get(space);
          if (grandchildren == null)
            return;
          
          String devName = ev.getNewChildName();
          BHistoryDevice dev = (BHistoryDevice) grandchildren.get(devName);
          if (dev == null)
          {
            grandchildren.put(devName, new BHistoryDevice(this, devName));
            BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeAdded(space.getNavOrd(), devName, hide));       
          }
        }
      }// end of spaceQuery

    }/* end of ADD */
    else if (ev.getId() == 2)
    {
      // Every folder's child map is searched for entries whose id equals the removed history's id.
      // Each match is removed and its removal is fired.
      if (histQuery.isDeviceQuery())
      {
        BHistoryId oldHistoryId = BHistoryId.make(histQuery.getDeviceName(), ev.getOldChildName());

        Object[] allOldParents = allChildren.keySet().toArray();
        int allLen = allOldParents == null ? 0 : allOldParents.length;
        for (int i = 0; i < allLen; i++)
        {
          if (!(allOldParents[i] instanceof BHistoryFolder))
            continue;

          BHistoryFolder root = (BHistoryFolder) allOldParents[i];
          children = (Map) allChildren.get(root);
          if (children == null)
            continue;

          Object[] allOldHistories = children.values().toArray();
          int allOldLen = allOldHistories == null ? 0 : allOldHistories.length;
          for (int j = 0; j < allOldLen; j++)
          {
            if (!(allOldHistories[j] instanceof BIHistory))
              continue;

            BIHistory hist = (BIHistory) allOldHistories[j];
            if (hist.getId().equals(oldHistoryId))
            {
              // Found
              children.remove(hist.getNavName());

              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(hist.getNavParent().getNavOrd(),
                                                                  hist.getNavName(), hide));

              // Remove folders that became empty
              while (children != null && children.isEmpty())
              {
                BINavNode parent = root.getNavParent();
                if (parent instanceof BHistoryFolder)
                {
                  allChildren.remove(root);
                  children = (Map) allChildren.get(parent);
                  if (children != null)
                    children.remove(root.getNavName());
                  BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(parent.getNavOrd(), 
                                                                      root.getNavName(), hide));
                  root = (BHistoryFolder) parent;
                }
                else
                {
                  children = null;
                }
              }
            }
          }
        }
      }/* end of devQuery */
      
      else if (histQuery.isSpaceQuery())
      {
        BHistoryFolder space = (BHistoryFolder) children.get("history:///");
        if (space == null)
          return;
        
        children = (Map) allChildren.get(space);
        if (children == null)
          return;
        
        String devName = ev.getOldChildName();
        BHistoryDevice dev = (BHistoryDevice) children.get(devName);
        if (dev != null)
        {
          children.remove(devName);
          BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRemoved(space.getNavOrd(), devName, hide));
        }
      }
    }/* end of REMOVED*/
    else if (ev.getId() == 3)
    {
      // The history is fetched under its new name. If that fails or returns null, the nav children
      // are left unchanged.
      if (histQuery.isDeviceQuery())
      {
        String devName = histQuery.getDeviceName();
        BHistoryId oldHistoryId = BHistoryId.make(devName, ev.getOldChildName());

        // Get the history under its new name
        BIHistory hist = null;
        try 
        {
          hist = getHistory(BHistoryId.make(devName, ev.getNewChildName()));
        }
        catch (Exception e) {}
        if (hist == null)
          return;
          
        Object[] allOldParents = allChildren.keySet().toArray();
        int allLen = allOldParents == null ? 0 : allOldParents.length;
        for (int i = 0; i < allLen; i++)
        {
          if (!(allOldParents[i] instanceof BHistoryFolder))
            continue;

          BHistoryFolder node = (BHistoryFolder) allOldParents[i];
          children = (Map) allChildren.get(node);
          if (children == null)
            continue;

          Object[] allOldHistories = children.values().toArray();
          int allOldLen = allOldHistories == null ? 0 : allOldHistories.length;
          for (int j = 0; j < allOldLen; j++)
          {
            // Only mirrors are replaced. Each mirror matching the old id gets a new mirror with
            // the same nav parent, and the event carries both the old and the new nav names.
            if (!(allOldHistories[j] instanceof BHistoryMirror))
              continue;

            BIHistory oldHist = (BIHistory) allOldHistories[j];
            if (oldHist.getId().equals(oldHistoryId))
            {
              // Found

              // Replace the old mirror with one for the renamed history
              children.remove(oldHist.getNavName());
              
              BHistoryMirror mirror = new BHistoryMirror(hist, oldHist.getNavParent());
              String nn = mirror.getNavName();
              children.put(nn, mirror);

              BNavRoot.INSTANCE.fireNavEvent(NavEvent.makeRenamed(oldHist.getNavParent(),
                                                                  oldHist.getNavName(),
                                                                  nn, hide));
            }
          }
        }/* end of allLen*/
      }/* end of devQuery*/
    }/* end of RENAMED */
  }

/////////////////////////////////////////////////////////////////
// BIFoxProxySpace Implementation
/////////////////////////////////////////////////////////////////

  public void init(BFoxSession session)
  {
    // Listen for nav events
    BNavRoot.INSTANCE.addNavListener(this);
    
    // Subscribe to the history groupings of the service
    // This keeps the groups in sync with any changes
    BHistoryService svc = (BHistoryService) session.getService(BHistoryService.TYPE);
    // Permissions are taken from the service for this session's context. getPermissions then
    // returns them for every context.
    permissions = svc.getPermissions(session.getSessionContext());
    try {
      // Any failure from here through the subscription is swallowed, which leaves the space
      // without a groupings subscription.
      svc.lease(1);
      synchronized (subscriberLock)
      {
        // The subscriber is created once and kept until cleanup. Its space field is set before it
        // subscribes, because its event handler depends on it.
        if (subscriber == null)
        {
          subscriber = new MySubscriber();
          subscriber.space = this;
        }
        subscriber.subscribe(svc.getHistoryGroupings(), 1);
      }
    } catch (Throwable t) {}
  }

  public void cleanup(BFoxSession session)
  {
    // The listener is removed first, so BNavRoot stops delivering events to this space before its
    // state is cleared.
    BNavRoot.INSTANCE.removeNavListener(this);
    
    ord = null;
    cache.clear();
    // Clear the nav children map
    Map allChildren = (Map) fw(9904);
    if (allChildren != null)
      allChildren.clear();
    
    // Clear the subscriber
    synchronized (subscriberLock)
    {
      // The subscriber is unsubscribed and dropped, so the next init creates a new one.
      if (subscriber != null)
      {
        subscriber.unsubscribeAll();
        subscriber = null;
      }
    }  
  }
  
  public BPermissions getPermissions(Context cx)
  {
    // The context argument is ignored, and the value captured by init is returned.
    return permissions;
  }
  
  public BCategoryMask getAppliedCategoryMask()
  {
    // Both category mask getters always throw in this space.
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }
  
  public BCategoryMask getCategoryMask()
  {
    throw new BajaRuntimeException("Categories are unavailable in a remote VM.");
  }

/////////////////////////////////////////////////////////////////
// BISpace Implementation
/////////////////////////////////////////////////////////////////

  public String getDeviceName()
  {
    // The station name is cached after the first time it is found. If the session is not a
    // BFoxSession, the name stays null and is looked up again on the next call.
    if (deviceName == null)
    {
      BISession session = getSession();
      if (session instanceof BFoxSession)
      {
        deviceName = ((BFoxSession) session).getStationName();
      }  
    }  
    return deviceName;
  }

  public BHistoryDevice[] listDevices()
  {
    try 
    {
      // Like the other channel calls below, any exception is wrapped in FoxHistoryException with
      // the cause kept.
      return channel().listDevices(this);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException("Cannot list devices.", e);
    }
  }
  
  public BIHistory[] listHistories(BHistoryDevice device)
  {
    try 
    {
      return channel().listHistories(this, device);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException("Cannot list histories for " + deviceName + '.', e);
    }
  }
  
  public boolean deviceExists(String deviceName)
  {
    try 
    {
      return channel().deviceExists(deviceName);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(deviceName, e);
    }
  }
  
  public BHistoryDevice getDevice(String deviceName)
  {
    try 
    {
      return channel().getDevice(this, deviceName);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(deviceName, e);
    }
  }

  public boolean exists(BHistoryId id)
  {
    // A cached id answers true without asking the channel.
    if (cache.get(id) != null)
      return true;
    
    try 
    {
      return channel().exists(id);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException(id.toString(), e);
    }
  }

  public BIHistory getHistory(BHistoryId id)
  {
    // Lookup is cache-first. A null result from the channel is stored, but cache.get returns null
    // for it, so the next call asks the channel again.
    BIHistory cached = (BIHistory) cache.get(id);
    if (cached != null)
      return cached;
    
    try 
    {
      BIHistory history = channel().getHistory(this, id);
      cache.put(id, history);
      return history;
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(id.toString(), e);
    }
  }

  public BHistoryConfig getConfig(BHistoryId id)
    throws HistoryException
  {
    try 
    {
      return channel().getConfig(id);
    }
    catch (Exception e)
    {
      throw new FoxHistoryException(id.toString(), e);
    }
  }

  public void createHistory(BHistoryConfig config)
    throws HistoryException
  {
    try 
    {
      channel().createHistory(config);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException("Cannot create history for " + config, e);
    }
  }

  public void deleteHistory(BHistoryId id, Context cx)
  {
    // The single-id form builds a "history:" ord from the id's string form and passes it to the
    // array form. The clear methods below do the same.
    deleteHistories(new BOrd[] { BOrd.make("history:" + id.toString()) }, cx);
  }

  public void deleteHistories(BOrd[] hist, Context cx)
  {
    try
    {
      channel().deleteHistories(hist);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException("Cannot delete histories.", e);
    }
  }
  
  public void renameHistory(BHistoryId id, String newName)
    throws HistoryException
  {
    try 
    {
      channel().renameHistory(id, newName);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException("Cannot rename history for " + id.toString(), e);
    }
  }

  public void clearAllRecords(BHistoryId id, Context cx)
    throws HistoryException
  {
    clearAllRecords(new BOrd[] { BOrd.make("history:" + id.toString()) }, cx);
  }

  public void clearAllRecords(BOrd[] hist, Context cx)
    throws HistoryException
  {
    try
    {
      channel().clearAllRecords(hist);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException("Cannot clear records.", e);
    }
  }

  public void clearOldRecords(BHistoryId id, BAbsTime cutoff, Context cx)
    throws HistoryException
  {
    clearOldRecords(new BOrd[] { BOrd.make("history:" + id.toString()) }, cutoff, cx);
  }

  public void clearOldRecords(BOrd[] hist, BAbsTime cutoff, Context cx)
    throws HistoryException
  {
    try
    {
      channel().clearOldRecords(hist, cutoff);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException("Cannot clear records.", e);
    }
  }

  public void update(BHistoryId id, BHistoryRecord r)
    throws HistoryException
  {
    try
    {
      // A trend record gets trend flag 8 set on the caller's own record object before it is sent
      // to the channel.
      if (r instanceof BTrendRecord)
      {
        ((BTrendRecord) r).setTrendFlags(((BTrendRecord) r).getTrendFlags().set(8, true));
      }
      channel().update(id, r);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      throw new FoxHistoryException("Cannot update record.", e);
    }
  }

/////////////////////////////////////////////////////////////////
// RemoteQueryable
/////////////////////////////////////////////////////////////////

  public boolean canRead(OrdTarget target)    { return true; }

  /**
   * Reads and writes are allowed for every target, and invocations for none.
   */
  public boolean canWrite(OrdTarget target)   { return true; }

  public boolean canInvoke(OrdTarget target)  { return false; }

  public BObject bqlQuery(BOrd ord)
  {
    try 
    {
      // Runtime exceptions pass through unchanged, while checked ones are wrapped with the
      // unresolved ord in the message.
      return channel().resolve(ord);
    }
    catch (RuntimeException rte) { throw rte; }
    catch (Exception e)
    {
      throw new FoxHistoryException("Unresolved: " + ord.toString(), e);
    }
  }

/////////////////////////////////////////////////////////////////
// Convenience
/////////////////////////////////////////////////////////////////

  public BFoxSession getFoxSession()
  {
    // The nav parent must be a BFoxSession, or the cast throws ClassCastException.
    return (BFoxSession) getNavParent();
  }

  /**
   * The channel is looked up by the name "history" on the session's connection, and created and
   * added on first use. The method is synchronized, so two threads cannot both add one for this
   * space.
   */
  public synchronized BHistoryChannel channel()
  {
    BHistoryChannel ch = (BHistoryChannel)getFoxSession().getConnection().getChannels().get("history");
    if (ch == null)
    {
      ch = new BHistoryChannel();
      getFoxSession().getConnection().getChannels().add("history", ch);
    }

    return ch;
  }

  /**
   * Registers or removes weak nav listeners (id 9903, removal when b is true),
   * then defers to the super implementation.
   */
  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // For id 9903 with a NavListener, a BBoolean true in b removes the listener, and any other b
    // adds it. Every call, including 9903, still goes on to super.fw.
    if (id == 9903 && a instanceof NavListener)
    {
      boolean remove = (b instanceof BBoolean && ((BBoolean) b).getBoolean());
      synchronized(weakNavListeners)
      {
        if (remove)
          weakNavListeners.remove(a);
        else
          weakNavListeners.put(a, null);
      }
    }
    return super.fw(id, a, b, c, d);
  }

  private BOrd ord;
  private String deviceName;
  private HashMap cache;
  private BPermissions permissions;
  private MySubscriber subscriber;
  private Object subscriberLock;
  private WeakHashMap weakNavListeners;
  
  /**
   * Used only as the cache's initial capacity.
   */
  static final int MAX_CACHE_SIZE = 37;
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFoxHistorySpace.class);
    
  /**
   * Runs on the UI thread through invokeLater. For each BNavTree listener with a NavTreeModel, it
   * finds the tree node for this space's nav ord and refreshes it.
   */
  static class Work implements Runnable
  {
    public Work(BFoxHistorySpace space)
    {
      this.space = space;
    }
    
    public void run()
    {
      try
      {
        // working is true only during run, and the finally block resets it even when a refresh
        // throws.
        working = true;
        NavListener[] listeners = BNavRoot.INSTANCE.getNavListeners();
        if (listeners != null)
        {
          BOrd navRoot = space.getNavOrd();
          for (int i = 0; i < listeners.length; i++)
          {
            if (!(listeners[i] instanceof BNavTree))
              continue;
            TreeModel model = ((BNavTree) listeners[i]).getModel();            
            if (!(model instanceof NavTreeModel))
              continue;
            NavTreeNode root = ((NavTreeModel) model).lookup(navRoot);
            if (root != null)
              root.refresh();
          }  
        } 
      }
      finally
      {
        working = false;
      }  
    }
      
    BFoxHistorySpace space;
    boolean working;
  }

  /**
   * Receives events from the groupings component, and from each group it subscribes to after an
   * added-slot event.
   */
  static class MySubscriber extends Subscriber
  {
    public void event(BComponentEvent event)
    {
      BComponent comp = event.getSourceComponent();
      Type type = null;
      Slot slot = event.getSlot();
      if (slot != null && slot.isProperty())
        type = slot.asProperty().getType();
  
      // The first case covers groupings events with id 4, or ids 0 to 3 on a property whose type
      // is BHistoryGroup. Ids 0, 2 and 3 clear every nav children map, and every matching event
      // queues a tree refresh.
      if (comp instanceof BHistoryGroupings && 
         (event.getId() == 4 || 
         ((event.getId() == 0 ||
           event.getId() == 1 ||
           event.getId() == 2 ||
           event.getId() == 3) &&
            (type != null && type.is(BHistoryGroup.TYPE)))))
      {
        if (event.getId() == 0 ||
            event.getId() == 2 ||
            event.getId() == 3)
        {
          Map allChildren = (Map) space.fw(9904);
          if (allChildren != null)
            allChildren.clear();
        }

        // Subscribe to the group in the added slot
        if (event.getId() == 1)
        {
          // The added group is subscribed under subscriberLock, and only if cleanup has not yet
          // dropped the subscriber.
          synchronized(space.subscriberLock)
          {
            if (space.subscriber != null)
              space.subscriber.subscribe(((BComponent) comp.get(slot.asProperty())));
          }
        }
        
        // Post a runnable to the Ui thread to refresh the
        // Workbench nav tree node of this history space.
        UiEnv.get().invokeLater(new Work(space));
      }
      else if (comp instanceof BHistoryGroup &&
               event.getId() == 0 &&
               slot != null && slot.isFrozen())
      {
        // A change in a frozen group property. Post runnable to refresh whole tree
        Map allChildren = (Map) space.fw(9904);
        if (allChildren != null) 
          allChildren.clear();
        
        // An id 0 event on a frozen slot of a group clears all children maps and queues the same
        // tree refresh.
        UiEnv.get().invokeLater(new Work(space));
      }
    }  

    /**
     * Set by init right after construction, before any subscription can deliver events.
     */
    BFoxHistorySpace space;
  } 

}
