/*
 * Presents one level of a history space's navigation tree as a folder. The root folder lists the
 * space's devices, deeper folders group histories by a sequence of configured properties, and
 * folders in a fox space get their children from the remote channel. getNavChildren builds each
 * folder's children and stores them in the per-space folder cache map returned by fw(9904), keyed
 * by this folder. getNavChild, cursor and spy read that map and trigger a load when the folder has
 * no entry yet. A folder's identity is its folderId string, which drives equals, hashCode and the
 * cache keys, except during a nav-tree refresh, when equals falls back to object identity. cursor
 * exposes the histories directly inside a folder as a collection, and filter, toList and toTable
 * build on it.
 */
package com.tridium.history;

import com.tridium.bql.collection.BFilteredCollection;
import com.tridium.bql.collection.BObjectList;
import com.tridium.bql.collection.BObjectTable;
import com.tridium.history.db.BLocalHistoryDatabase;
import com.tridium.history.fox.BFoxHistorySpace;
import com.tridium.util.ArrayUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.agent.AgentList;
import javax.baja.bql.BIRelational;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryService;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.security.BPermissions;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.nre.util.Array;
import javax.baja.util.IFilter;
import javax.baja.util.LexiconText;
import javax.baja.nre.util.SortUtil;
import javax.baja.workbench.nav.tree.NavTreeNode;

/**
 * BHistoryFolder implements primary grouping for Histories (<code>BIHistory</code>).
 */
public class BHistoryFolder extends BObject implements BISpaceNode, BIRelational
{
//region Type

  public Type getType() { return TYPE; }
  /**
   * Holds the folder whose getNavChildren call is running on the current thread, so equals can
   * tell that call apart from other comparisons during a refresh.
   */
  private static ThreadLocal retrievingNavChildren = new ThreadLocal();
  private static final BIcon defaultFolderIcon = BIcon.std("deviceFolder.png");
  /**
   * Display name of the root folder, which has no path element of its own.
   */
  static final LexiconText defaultFolderTxt = LexiconText.make("history", "space.history.defaultFolder");
  public static final Type TYPE = Sys.loadType(BHistoryFolder.class);
//endregion

//region Constructor
  /**
   * Construct a Folder.
   */
  public BHistoryFolder(BHistorySpace space, String[] path, BINavNode parent)
  {
    this.space = space;
    this.folderPath = path;
    this.navParent = parent;

    if (path != null)
    {
      StringBuffer buff = new StringBuffer();
      buff.append("history:/");
      for (int i = 0; i < path.length; i++)
      {
        buff.append("/").append(SlotPath.escape(path[i]));
      }
      this.folderId = buff.toString();
      this.ordInSpace = BOrd.make(this.folderId);
    }
    else
    {
      this.folderId = "history:///";
      this.ordInSpace = BOrd.make("history:///");
    }
  }
//endregion

//region BISpaceNode Implementation
  public String getHistoryFolderName()
  {
    // The root folder, whose path is null, is named "/".
    return (this.folderPath != null) ? this.folderPath[this.folderPath.length - 1] : "/";
  }

  public BSpace getSpace()
  {
    return this.space;
  }

  public BHost getHost()
  {
    return (this.space == null) ? null : this.space.getHost();
  }

  public BISession getSession()
  {
    return (this.space == null) ? null : this.space.getSession();
  }

  /**
   * A folder counts as mounted once its space reports a host; with no space, getHost returns null.
   */
  public boolean isMounted()
  {
    return getHost() != null;
  }

  public BOrd getAbsoluteOrd()
  {
    if (this.space == null) return null;

    // Combines the space's absolute ord with this folder's in-space ord; gives null when the
    // folder has no space.
    return BOrd.make(this.space.getAbsoluteOrd(), this.ordInSpace);
  }

  public BOrd getOrdInHost()
  {
    if (this.space == null) return null;

    // Also null when the space itself has no ord in a host.
    BOrd spc = this.space.getOrdInHost();
    return spc == null ? null : BOrd.make(spc, this.ordInSpace);
  }

  public BOrd getOrdInSession()
  {
    // The in-space ord also serves as the session ord.
    return getOrdInSpace();
  }

  public BOrd getOrdInSpace()
  {
    if (this.space == null) return null;

    return this.ordInSpace;
  }

  public boolean isPendingMove()
  {
    // Folders never report a pending move, and setPendingMove ignores its argument.
    return false;
  }

  public void setPendingMove(boolean b)
  {
  }

  public String toPathString()
  {
    return getOrdInSpace().toString();
  }

  /**
   * The permissions on this folder: those on the history space that holds it.
   */
  public BPermissions getPermissions(Context cx)
  {
    return space.getPermissions(cx);
  }
//endregion

//region BINavNode Implementation
  public BOrd getNavOrd()
  {
    if (this.navOrd == null)
    {
      this.navOrd = BOrd.make(this.space.getNavOrd() + this.folderId.substring(8));
    }
    return this.navOrd;
  }

  public String getNavName()
  {
    // The nav name is the full folderId, not the last path element; a parent's child map keys each
    // subfolder by exactly this string.
    return this.folderId;
  }

  public String getNavDisplayName(Context cx)
  {
    return (this.folderPath != null) ? this.folderPath[this.folderPath.length-1] : defaultFolderTxt.getText(cx);
  }

  public BIcon getNavIcon()
  {
    return getIcon();
  }

  public String getNavDescription(Context cx)
  {
    return null;
  }

  public BINavNode getNavParent()
  {
    return this.navParent;
  }

  public boolean hasNavChildren()
  {
    // Claims children for every folder without loading them, so an empty folder is only found out
    // by getNavChildren.
    return true;
  }

  public BINavNode getNavChild(String navName)
  {
    // If this folder has no cache entry, getNavChildren runs first to fill it; a load that stored
    // nothing, such as a failed fox call or a null device list, yields no child.
    Map folderCache = (Map) this.space.fw(9904); // folder cache of the space
    if (folderCache == null) return null;
    Map children = (Map) folderCache.get(this);
    boolean loadedFirst = false;
    if (children == null)
    {
      loadedFirst = true;
    }
    if (loadedFirst)
    {
      getNavChildren();
      children = (Map) folderCache.get(this);
      if (children == null) return null;
    }

    // Reached with children non-null only if getNavChildren stored an entry; paths that return
    // without caching (no devices) return no child above.
    BINavNode navChild = (BINavNode) children.get(navName);
    // An entry that was already cached but lacks the name is reloaded once, only when the space is
    // a history database, so newly added children can be found there; other spaces return null
    // from the existing entry.
    if ((navChild == null) && !loadedFirst)
    {
      if (this.space instanceof BHistoryDatabase)
      {
        getNavChildren();
        navChild = (BINavNode) ((Map)folderCache.get(this)).get(navName);
      }
    }
    return navChild;
  }

  public BINavNode resolveNavChild(String navName)
  {
    BINavNode navChild = getNavChild(navName);
    // Same lookup as getNavChild, but a missing child throws UnresolvedException carrying the
    // requested name instead of returning null.
    if (navChild == null) throw new UnresolvedException(navName);
    return navChild;
  }

  public BINavNode[] getNavChildren()
  {
    try
    {
      // Marks this folder as the one loading on this thread; see equals.
      retrievingNavChildren.set(this);
      Map folderCache = (Map) this.space.fw(9904);
      if (folderCache == null) return new BINavNode[0];

      // On a nav-tree refresh of this folder, every cached folder whose folderId starts with this
      // folderId is dropped, along with this folder's own entry, so the children below are rebuilt
      // rather than served from the cache.
      if (NavTreeNode.performingRefresh(this))
      {
        // clear cache
        Object[] deadFolders = folderCache.keySet().toArray();
        int size = (deadFolders == null ? 0 : deadFolders.length);
        for (int i = 0; i < size; i++)
        {
          if (deadFolders[i] instanceof BHistoryFolder)
          {
            if (((BHistoryFolder)deadFolders[i]).folderId.startsWith(this.folderId))
            {
              BINavNode deadNode = (BINavNode) deadFolders[i];
              folderCache.remove(deadNode);
            }
          }
        }
        folderCache.remove(this);
      }

      // Iteration over a synchronized map must hold its lock, which is why cursor and spy iterate
      // inside a synchronized block on this map.
      Map children = Collections.synchronizedMap(new HashMap());
      if (this.folderPath == null)
      {
        // The root folder's children are the space's devices, keyed by device name and returned
        // sorted by that name through SortUtil's parallel reordering; a null device list returns
        // null and caches nothing.
        BHistoryDevice[] devices = this.space.listDevices();
        if (devices == null) return null;

        String[] names = new String[devices.length];
        for (int i = 0; i < devices.length; i++)
        {
          names[i] = devices[i].getDeviceName();
          children.put(names[i], devices[i]);
        }
        SortUtil.sort(names, devices);
        folderCache.put(this, children);
        return devices;
      }

      else if (!(this.space instanceof BFoxHistorySpace))
      {
        // The sort properties for the first path element define the levels below it. A folder with
        // d path elements matches histories whose properties groupingStructure[0..d-2] equal path
        // elements 1..d-1, and groups them further by groupingStructure[d-1] while such a property
        // remains.
        String[] groupingStructure = BHistoryService.getSortPropertiesForGroup(this.space, this.folderPath[0]);
        if (groupingStructure == null || groupingStructure.length <= 0) // no autosort by property
        {
          // With no sort properties the folder stays empty, but its empty map is still cached so
          // later lookups treat it as loaded.
          folderCache.put(this, children);
          return new BINavNode[0];
        }

        // Parallel arrays: each subfolder or mirror is sorted later by the string at the same
        // index in its name list, and tempFolderList also stops a second subfolder from being made
        // for a value already seen.
        Array sortedFolders = new Array(BINavNode.class);
        Array tempFolderList = new Array(String.class);

        Array histories = new Array(BINavNode.class);
        Array tempHistList = new Array(String.class);
        if (this.space instanceof BLocalHistoryDatabase)
        {
          // A local database is walked through its config cursor, and a history is fetched by id
          // only once its config matches this folder's path.
          Cursor c = ((BLocalHistoryDatabase)this.space).cursor();
          while (c.next())
          {
            BHistoryConfig hc = (BHistoryConfig)c.get();
            boolean folderMatch = true;

            for (int i = 1; i < this.folderPath.length; i++)
            {
              BValue folderProp = hc.get(groupingStructure[i - 1]);
              if ((folderProp == null) ||
                  (!this.folderPath[i].equals(folderProp.toString())))
              {
                folderMatch = false;
                break;
              }
            }

            if (folderMatch)
            {
              BIHistory hist = this.space.getHistory(hc.getId());
              if (groupingStructure.length > this.folderPath.length - 1) // need another folder deep
              {
                BValue val = hc.get(groupingStructure[this.folderPath.length - 1]);
                String sval = null;
                if (val != null)
                {
                  sval = val.toString();
                  if (sval == null || sval.length() <= 0)
                  {
                    sval = null;
                  }
                }
                if (sval != null) // create folder
                {
                  if (!tempFolderList.contains(sval))
                  {
                    tempFolderList.add(sval);
                    String[] folderPath = new String[this.folderPath.length + 1];
                    for (int i = 0; i < this.folderPath.length; i++)
                    {
                      folderPath[i] = this.folderPath[i];
                    }
                    folderPath[this.folderPath.length] = sval;
                    BHistoryFolder hf = new BHistoryFolder(this.space, folderPath, this);
                    sortedFolders.add(hf);
                    children.put(folderId + '/' + SlotPath.escape(sval), hf);
                  }
                }
                else
                {
                  // A device-level folder, with one path element, never lists histories itself;
                  // histories without a grouping value are left out there.
                  if (this.folderPath.length > 1) // force to directly below device
                  {
                    // The mirror wraps the history with this folder as parent; the history's full
                    // display name becomes the sort key and the mirror's nav name becomes the
                    // child key.
                    BHistoryMirror hist1 = new BHistoryMirror(hist, this);
                    histories.add(hist1);
                    tempHistList.add(hist.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                    children.put(hist1.getNavName(), hist1);
                  }
                }
              }

              else // just got histories
              {
                if (this.folderPath.length > 1) // force to directly below device
                {
                  BHistoryMirror hist1 = new BHistoryMirror(hist, this);
                  histories.add(hist1);
                  tempHistList.add(hist.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                  children.put(hist1.getNavName(), hist1);
                }
              }
            }
          }
        }
        else // any other history space
        {
          // Other non-fox spaces are walked device by device through listHistories, applying the
          // same matching and grouping to each history's own properties.
          BHistoryDevice[] devices = this.space.listDevices();
          for (int j = 0, l = devices.length; j < l; j++)
          {
            BIHistory[] hists = this.space.listHistories(devices[j]);
            int sz = hists.length;
            for (int i = 0; i < sz; i++)
            {
              boolean folderMatch = true;

              for (int k = 1; k < this.folderPath.length; k++)
              {
                BValue folderProp = hists[i].get(groupingStructure[k - 1]);
                if ((folderProp == null) ||
                        (!this.folderPath[k].equals(folderProp.toString())))
                {
                  folderMatch = false;
                  break;
                }
              }

              if (folderMatch)
              {
                if (groupingStructure.length > this.folderPath.length-1) // need another folder deep
                {
                  BValue val = hists[i].get(groupingStructure[this.folderPath.length-1]);
                  String sval = null;
                  if (val != null)
                  {
                    sval = val.toString();
                    if (sval == null || sval.length() <= 0)
                    {
                      sval = null;
                    }
                  }
                  if (sval != null) // create folder
                  {
                    if (!tempFolderList.contains(sval))
                    {
                      tempFolderList.add(sval);
                      String[] folderPath = new String[this.folderPath.length + 1];
                      for (int k = 0; k < this.folderPath.length; k++)
                      {
                        folderPath[k] = this.folderPath[k];
                      }
                      folderPath[this.folderPath.length] = sval;
                      BHistoryFolder hf = new BHistoryFolder(this.space, folderPath, this);
                      sortedFolders.add(hf);
                      children.put(folderId + '/' + SlotPath.escape(sval), hf);
                    }
                  }
                  else
                  {
                    if (this.folderPath.length > 1) // force to directly below device
                    {
                      BHistoryMirror hist1 = new BHistoryMirror(hists[i], this);
                      histories.add(hist1);
                      tempHistList.add(hists[i].getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                      children.put(hist1.getNavName(), hist1);
                    }
                  }
                }

                else // just got histories
                {
                  if (this.folderPath.length > 1) // force to directly below device
                  {
                    BHistoryMirror hist1 = new BHistoryMirror(hists[i], this);
                    histories.add(hist1);
                    tempHistList.add(hists[i].getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
                    children.put(hist1.getNavName(), hist1);
                  }
                }
              }
            }
          }
        }

        // Subfolders and histories are sorted separately by name and returned with all subfolders
        // ahead of all histories; the cache entry is written only after the whole scan.
        String[] names =  (String[])tempFolderList.trim();
        BINavNode[] folders = (BINavNode[])sortedFolders.trim();
        SortUtil.sort(names, folders);

        names = (String[])tempHistList.trim();
        BINavNode[] hists = (BINavNode[])histories.trim();
        SortUtil.sort(names, hists);

        folderCache.put(this, children);
        return (BINavNode[]) ArrayUtil.add(folders, hists);
      }

      else // fox space
      {
        // A fox space delegates to its channel, which returns the children and fills the supplied
        // map; the map is cached only when that call succeeds.
        BFoxHistorySpace space = (BFoxHistorySpace)this.space;
        try
        {
          BINavNode[] navChildren = space.channel().getFolderNavChildren(space, this.folderPath, this, children);
          folderCache.put(this, children);
          return navChildren;
        }
        catch (Exception e)
        {
          // On failure nothing is cached, so the next call tries the channel again, and the folder
          // shows no children meanwhile.
          System.out.println("Could not load nav children for " + this.folderId);
          e.printStackTrace();
        }
        return new BINavNode[0];
      }
    }
    finally
    {
      // Cleared on every exit path, so equals stops treating this folder as the one loading.
      retrievingNavChildren.set(null);
    }
  }

  public void addNavChild(BINavNode navChild)
  {
    // Children come only from the space, so adding or removing them through the nav API is not
    // supported.
    throw new UnsupportedOperationException();
  }

  public void removeNavChild(BINavNode navChild)
  {
    throw new UnsupportedOperationException();
  }
//endregion

//region BIRelational Implementation
  public BITable getRelation(String relationName)
  {
    // Appends a HistoryQuery for the relation name to this folder's in-space ord and resolves it
    // on the local host with the local database's relation context; a name that does not resolve
    // yields null.
    BOrd relationOrd = BOrd.make(getOrdInSpace(), new HistoryQuery(relationName));
    try
    {
      return (BITable) relationOrd.get(BLocalHost.INSTANCE, BLocalHistoryDatabase.getRelationContext());
    }
    catch (UnresolvedException e)
    {
      return null;
    }
  }
//endregion

//region BICollection Implementation
  public Cursor cursor()
  {
    Array tempHistoryList = new Array(BIHistory.class);
    Array tempHistoryNames = new Array(String.class);

    Map folderCache = (Map) this.space.fw(9904);
    // Only non-root folders with a cache yield histories; the root, or a space without a cache,
    // gives an empty cursor.
    if (this.folderPath != null && folderCache != null)
    {
      Map children = (Map) folderCache.get(this);
      if (children == null)
      {
        getNavChildren(); // load the folder
        children = (Map) folderCache.get(this);
      }
      if (children != null)
      {
        // Only BIHistory children are taken, so subfolders in the same map are skipped.
        synchronized (children)
        {
          for (Iterator i = children.values().iterator(); i.hasNext();)
          {
            Object nextChild = i.next();
            if (nextChild instanceof BIHistory)
            {
              BIHistory hist = (BIHistory) nextChild;
              tempHistoryList.add(hist);
              tempHistoryNames.add(hist.getNavDisplayName(BHistory.FULL_DISPLAY_NAME_CX));
            }
          }
        }
      }
    }

    String[] histNames = (String[])tempHistoryNames.trim();
    BIHistory[] hists = (BIHistory[])tempHistoryList.trim();
    // Sorted by full display name, matching the order getNavChildren gives histories.
    SortUtil.sort(histNames, hists);
    return new IdCursor(hists, null);
  }

  /**
   * Create a read-only view of this collection
   * which provides filtering of elements in
   * the backing collection.
   *
   * @see BFilteredCollection
   */
  public BICollection filter(IFilter f)
  {
    return new BFilteredCollection(this, f);
  }

  /**
   * Create a list snap shot of this collection.
   *
   * @see BObjectList
   */
  public BIList toList()
  {
    return new BObjectList(cursor());
  }

  /**
   * Create a table snap shot of this collection.
   *
   * @see BObjectTable
   */
  public javax.baja.collection.BITable toTable()
  {
    return new BObjectTable(this);
  }
//endregion

//region BObject Overrides
  public AgentList getAgents(Context cx)
  {
    // Shows folders in the nav container view and removes the collection table view from the
    // inherited agents.
    AgentList agents = super.getAgents(cx);
    agents.add("workbench:NavContainerView");
    agents.remove("workbench:CollectionTable");
    return agents;
  }

  public BIcon getIcon()
  {
    // The root folder uses the device-folder icon; every other folder uses the plain folder icon.
    if (this.folderPath != null)
    {
      return icon;
    }
    return defaultFolderIcon;
  }
//endregion

//region Object Overrides

  public boolean equals(Object o)
  {
    // While the nav parent is refreshing, any comparison made outside this folder's own
    // getNavChildren call matches only the same object, so a new folder with an equal folderId
    // does not match this one. Otherwise folders are equal when their folderIds are.
    if (NavTreeNode.performingRefresh(this.navParent))
    {
      if (retrievingNavChildren.get() != this) // compare by identity only while a refresh is discovering children
      {
        return this == o;
      }
    }
    if (o instanceof BHistoryFolder)
    {
      return this.folderId.equals(((BHistoryFolder)o).folderId);
    }
    return false;
  }

  public int hashCode()
  {
    // Always hashes the folderId, which stays consistent with the identity branch of equals
    // because identical objects share a folderId.
    return this.folderId.hashCode();
  }

  public void spy(SpyWriter out) throws Exception
  {
    super.spy(out);
    out.startProps();

    // Lists each cached child as a link named by its slot-escaped nav name, followed by its nav
    // ord, or reports that the cache or this folder's entry is missing; iteration holds the map's
    // lock as in cursor.
    out.trTitle("FolderCache", 1);
    Map cache = (Map) this.space.fw(9904);
    if (cache != null)
    {
      Map children = (Map) cache.get(this);
      if (children != null)
      {
        synchronized (children)
        {
          for (Iterator iter = children.keySet().iterator(); iter.hasNext();)
          {
            BINavNode child = (BINavNode) children.get(iter.next());
            String name = child.getNavName();
            out.tr("<a href='" + SlotPath.escape(name) + "'>" + name + "</a> [" + child.getNavOrd().toString() + ']');
          }
        }
      }
      else
      {
        out.prop("History nav children not lazy loaded yet.", "");
      }
    }
    else
    {
      out.prop("FolderCache is null", "");
    }
    out.endProps();
  }

//endregion

//region Attributes
  BHistorySpace space;
  /**
   * navOrd is filled lazily by getNavOrd; ordInSpace is fixed in the constructor from folderId.
   */
  BOrd navOrd, ordInSpace;
  /**
   * Path elements from the first level down; null for the root folder.
   */
  String[] folderPath;
  String folderId;
  /**
   * Parent given at construction; equals checks whether it is being refreshed.
   */
  BINavNode navParent;

  private static final BIcon icon = BIcon.std("folder.png");
//endregion

}
