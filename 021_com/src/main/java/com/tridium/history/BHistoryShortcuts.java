/*
 * Presents histories from the history space as navigation children of a folder, each wrapped in a
 * BHistoryMirror and placed after the folder's own children. getNavChildren picks the set in one
 * of three ways: the rows of a BQL query built from historyQueryPredicate, the histories of one
 * device, or every history of every device sorted by display name. The device name comes from a
 * historyDeviceName slot or else from the nearest driver:Device ancestor. While the component is
 * not running, committed edits to the slots that steer this choice schedule one shared Work on the
 * UI thread, and so do nav events for a matching device; the Work refreshes every nav tree node
 * showing this folder.
 */
package com.tridium.history;

import com.tridium.ui.UiEnv;

import java.util.Comparator;

import javax.baja.agent.AgentList;
import javax.baja.collection.BICollection;
import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.history.BHistoryDevice;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIHistory;
import javax.baja.history.HistoryQuery;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavRoot;
import javax.baja.nav.NavEvent;
import javax.baja.nav.NavListener;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.tree.TreeModel;
import javax.baja.util.BTypeSpec;
import javax.baja.util.BUnrestrictedFolder;
import javax.baja.workbench.nav.tree.BNavTree;
import javax.baja.workbench.nav.tree.NavTreeModel;
import javax.baja.workbench.nav.tree.NavTreeNode;

public class BHistoryShortcuts
    extends BUnrestrictedFolder
    implements NavListener
{

//  Constructor
    
    public BHistoryShortcuts() { init(); }
    private final void init() { work = null; }
  
//  Properties
    
    public String getHistoryQueryPredicate() { return getString(historyQueryPredicate); }
    public void setHistoryQueryPredicate(String s) { setString(historyQueryPredicate, s, null); }
    /**
     * Extra BQL text appended after the select from sys.histories; the default empty string means
     * no query is built and histories are listed straight from the space.
     */
    public static final Property historyQueryPredicate = newProperty(0, "", null);

    public boolean getOnlyDisplayParentDeviceHistories() { return getBoolean(onlyDisplayParentDeviceHistories); }
    public void setOnlyDisplayParentDeviceHistories(boolean b) { setBoolean(onlyDisplayParentDeviceHistories, b, null); }
    /**
     * When true (the default), getNavChildren and navEvent limit the listing to the device named
     * by getHistoryDeviceName; when false, or when no device name is found, every history is
     * eligible.
     */
    public static final Property onlyDisplayParentDeviceHistories = newProperty(0, true, null);

//  History Methods

    public Type getType() { return TYPE; }
  
    /**
     * Returns the device name used to limit the listing, or null if none is found. A dynamic
     * string slot named historyDeviceName wins when present and not the default string; otherwise
     * the name of the closest ancestor whose type is driver:Device is used.
     */
    public String getHistoryDeviceName()
    {
      BValue v = get("historyDeviceName");
      if (v instanceof BString && !v.equals(BString.DEFAULT)) return v.toString();

      // check hierarchy of parent nodes
      Type deviceType = DEVICE_TYPE.getResolvedType();
      // Walks up from the direct parent toward the root and stops at the first match, so the
      // nearest device wins over one further up.
      for(BComplex parent = getParent(); parent != null; parent = parent.getParent())
      {
        if (parent.getType().is(deviceType))
          return parent.getName();
      }

      return null;
    }
    /**
     * Resolved to a Type on each getHistoryDeviceName call.
     */
    private static final BTypeSpec DEVICE_TYPE = BTypeSpec.make("driver:Device");
    
    /**
     * Resolves the history: ord relative to this component; any failure is printed and yields
     * null, and both callers treat null as no histories to add.
     */
    public BHistorySpace getHistorySpace()
    {
      try
      {
        return (BHistorySpace) BOrd.make("history:").get(this);
      }
      catch (Exception e) {e.printStackTrace(); return null; }
    }

    /**
     * getNavChildren reads the predicate through this method rather than the property, so an
     * override changes which query is built.
     */
    protected String getQueryPredicate() { return getHistoryQueryPredicate(); }

    /**
     * Always reports children, even when the list turns out to hold only the folder's own children
     * or nothing.
     */
    public boolean hasNavChildren() { return true; }
    
    /**
     * Treats the name as an encoded history id and returns a fresh mirror if that history exists;
     * a parse failure or any other exception is swallowed and lookup falls back to the folder's
     * ordinary children. Unlike getNavChildren, the mirror here is built without the limitToDevice
     * flag.
     */
    public BINavNode getNavChild(String name)
    {
      try
      {
        BHistorySpace hs = getHistorySpace();
        if (hs != null)
        {
          BHistoryId id = BHistoryId.make(name);
          if (hs.exists(id))
            return new BHistoryMirror(hs.getHistory(id), this);
        }
      }
      catch(Exception e) { }
      return super.getNavChild(name);
    }
    
    /**
     * Same lookup as getNavChild, but a missing child raises UnresolvedException instead of
     * returning null.
     */
    public BINavNode resolveNavChild(String name)
    { 
      BINavNode n = getNavChild(name);
      if (n == null) throw new UnresolvedException(name);
      return n;
    }

    /**
     * Builds the children anew on every call; nothing is cached. The folder's own children come
     * first, then one mirror per selected history. They are returned unchanged when there is no
     * history space, when the query yields no rows, or when the named device does not exist.
     */
    public BINavNode[] getNavChildren()
    {
      BINavNode[] sc = super.getNavChildren();
      // super may return null; the length is then taken as zero so the copy loops below do
      // nothing.
      int scLen = (sc == null) ? 0 : sc.length;
      BHistorySpace hs = getHistorySpace();
      if (hs != null)
      {
        hs.fw(9903, this, null, null, null);
        // When nothing holds a subscription, the slots are loaded and the component leased before
        // the properties and the historyDeviceName slot are read below.
        if (isSubscribed() == false)
        {
          loadSlots();
          lease();
        }
        // devName stays null when the flag is off, so limitToDevice is false in that case as well
        // as when no device is found.
        String devName = getOnlyDisplayParentDeviceHistories()?getHistoryDeviceName():null;
        boolean limitToDevice = devName != null;
        String queryPredicate = getQueryPredicate();
        boolean usingQuery = (queryPredicate != null) && (queryPredicate.length() > 0);
        // With both a query and a device, a device condition is spliced in as the first term of
        // the where clause. With device D1: where a=1 becomes where id.deviceName='D1' and a=1; x
        // WHERE a=1 becomes x WHERE id.deviceName='D1' and a=1; order by id, having no where,
        // becomes where id.deviceName='D1' order by id.
        if (usingQuery && limitToDevice)
        {
          queryPredicate = queryPredicate.trim();
          // The upper-cased copy only finds the keyword regardless of case; the offsets found in
          // it cut the original text, so the user's own casing is kept.
          String queryCheck = queryPredicate.toUpperCase();
          StringBuffer sb = new StringBuffer();
          if (queryCheck.startsWith("WHERE "))
          {
            sb.append(queryPredicate.substring(0, 6));
            sb.append("id.deviceName='").append(devName).append("'");
            if (queryPredicate.length() > 6)
              sb.append(" and ").append(queryPredicate.substring(6));
          }
          else
          {
            // Searched with a space on each side so a word merely containing where is not taken
            // for the keyword; wherePos+7 is the first character after it.
            int wherePos = queryCheck.indexOf(" WHERE ");
            if (wherePos >= 0)
            {
              sb.append(queryPredicate.substring(0, wherePos+7));
              sb.append("id.deviceName='").append(devName).append("'");
              if (queryPredicate.length() > wherePos+7)
                sb.append(" and ").append(queryPredicate.substring(wherePos+7));
            }
            else
            {
              sb.append("where id.deviceName='").append(devName).append("' ");
              sb.append(queryPredicate);
            }
          }
          queryPredicate = sb.toString();
        }
        if (usingQuery)
        {
          StringBuffer query = new StringBuffer();
          // Only the id column is selected; each returned id is then looked up in the space to get
          // the history itself.
          query.append("history:|bql:select id from sys.histories");
          query.append(" ").append(queryPredicate);
          BITable table = ((BICollection) BOrd.make(query.toString()).get(this)).toTable();
          int length = table.size();
          // An empty result leaves sc as the folder's own children.
          if (length > 0)
          {
            BINavNode[] hNodes = new BINavNode[length + scLen];
            for (int i = 0; i < scLen; i++)
              hNodes[i] = sc[i];
            Column idColumn = table.getColumns().get("id");
            for (int i = 0; i < length; i++)
            {
              BHistoryId id = BHistoryId.make(table.getString(i, idColumn));
              hNodes[i + scLen] = new BHistoryMirror(hs.getHistory(id), this, limitToDevice);
            }
            sc = hNodes;
          }
        }
        else
        {
          // With neither a query nor a device limit, histories of every device are gathered into
          // one array and sorted by display name, so histories of different devices interleave
          // alphabetically.
          if (!limitToDevice)
          {
            Array hList = new Array(BIHistory.class);
            BHistoryDevice[] devices = hs.listDevices();
            for (int i = 0; i < devices.length; i++)
              hList.addAll(hs.listHistories(devices[i]));
            BIHistory[] histories = (BIHistory[]) hList.trim();
            SortUtil.sort(histories, histories, histNameComparator);
            int length = histories.length;
            BINavNode[] hNodes = new BINavNode[length + scLen];
            for (int i = 0; i < scLen; i++)
              hNodes[i] = sc[i];
            for (int i = 0; i < length; i++)
              hNodes[i + scLen] = new BHistoryMirror(histories[i], this, limitToDevice);
            sc = hNodes;
          }
          else
          {
            // A device name the space does not know leaves only the folder's own children.
            if (hs.deviceExists(devName))
            {
              BIHistory[] histories = hs.listHistories(hs.getDevice(devName));
              SortUtil.sort(histories, histories, histNameComparator);
              int length = histories.length;
              BINavNode[] hNodes = new BINavNode[length + scLen];
              for (int i = 0; i < scLen; i++)
                hNodes[i] = sc[i];
              for (int i = 0; i < length; i++)
                hNodes[i + scLen] = new BHistoryMirror(histories[i], this, limitToDevice);
              sc = hNodes;
            }
          }
        }
      }
      return sc;
    }
    
    /**
     * Children are derived from the history space on each call, so adding or removing them
     * directly is rejected.
     */
    public void addNavChild(BINavNode n) { throw new UnsupportedOperationException(); }
    public void removeNavChild(BINavNode n) { throw new UnsupportedOperationException(); }
    
    /**
     * Acts only when the last ord query of the event's parent is a device-level history query. A
     * refresh is scheduled when the listing is not limited to a device or the device names match,
     * so events for other devices are ignored.
     */
    public void navEvent(NavEvent event)
    {
      OrdQuery[] sq = event.getParentOrd().parse();
      OrdQuery lastQuery = sq[sq.length-1];
      if ((lastQuery instanceof HistoryQuery) == false) return;
      HistoryQuery hq = (HistoryQuery) lastQuery;
      if (hq.isDeviceQuery() == false) return;
      String devName = hq.getDeviceName();
      String parentHistoryDeviceName = getOnlyDisplayParentDeviceHistories() ? getHistoryDeviceName() : null;
      if ((parentHistoryDeviceName == null) || (parentHistoryDeviceName.equals(devName)))
      {
        if (work == null) work = new Work(this);
        if (! work.running)
          UiEnv.get().invokeLater(work);
      }
    }

    public AgentList getAgents(Context context)
    {
      AgentList al = super.getAgents(context);
      al.add("workbench:NavContainerView");
      return al;
    }
  
    public BIcon getIcon() { return icon; }
  
    /**
     * When the component is not running, schedules a refresh for a committed edit to a slot that
     * steers getNavChildren. Id 2 matches either property or historyDeviceName with the context in
     * b; ids 3 and 4 match only historyDeviceName, with the context in b and c respectively; id 5
     * also matches when b, the old name, was historyDeviceName. Every call is passed on to super.
     */
    public Object fw(int id, Object a, Object b, Object c, Object d)
    {
      if (isRunning())
        return super.fw(id, a, b, c, d);
      boolean createWork = false;
      switch (id)
      {
        case 2:
        {
          Slot s = (Slot) a;
          if ((b == Context.commit) && (s.equals(historyQueryPredicate) ||
                                        s.equals(onlyDisplayParentDeviceHistories) ||
                                        s.getName().equals("historyDeviceName")))
            createWork = true;
          break;
        }
        case 3:
        {
          Slot s = (Slot) a;
          if ((b == Context.commit) && (s.getName().equals("historyDeviceName")))
            createWork = true;
          break;
        }
        case 4:
        {
          Slot s = (Slot) a;
          if ((c == Context.commit) && (s.getName().equals("historyDeviceName")))
            createWork = true;
          break;
        }
        case 5:
        {
          Slot s = (Slot) a;
          String oldName = (String) b;
          if ((c == Context.commit) && ((s.getName().equals("historyDeviceName")) || (oldName.equals("historyDeviceName"))))
            createWork = true;
          break;
        }
      }
      if (createWork)
      {
        if (work == null) work = new Work(this);
        if (! work.running)
          UiEnv.get().invokeLater(work);
      }
      return super.fw(id, a, b, c, d);
    }

    /**
     * Null until the first refresh request from navEvent or fw, then reused; while it is running
     * no further run is queued.
     */
    protected Work work;
    
    // Refreshes the nav tree nodes showing these shortcuts
    protected static class Work implements Runnable
    {
      /**
       * Binds the Work to one folder, whose nav ord is what gets refreshed.
       */
      public Work(BHistoryShortcuts historyMirror) { init(); this.historyShortcuts = historyMirror; }
      private final void init() { running = false; }
      BHistoryShortcuts historyShortcuts;
      
      public void run()
      {
        try
        {
          // Set first so requests arriving during the refresh are not queued again; cleared in
          // finally even if a refresh throws, so later requests are not blocked for good.
          running = true;
          NavListener[] listeners = BNavRoot.INSTANCE.getNavListeners();
          if (listeners != null)
          {
            // The folder's nav ord is computed once and looked up in each tree; trees that do not
            // show the folder are skipped.
            BOrd dOrd = historyShortcuts.getNavOrd();
            for(int i = 0; i < listeners.length; i++)
            {
              // Only navigation trees backed by a NavTreeModel are refreshed; other nav listeners
              // are ignored.
              if((listeners[i] instanceof BNavTree) == false) continue;
              TreeModel tm = ((BNavTree) listeners[i]).getModel();
              if((tm instanceof NavTreeModel) == false) continue;
              NavTreeModel treeModel = (NavTreeModel) tm;
              NavTreeNode node = treeModel.lookup(dOrd);
              if (node == null) continue;
              node.refresh();
            }
          }
        }
        finally
        {
          running = false;
        }
      }
      public boolean running;
    }

      /**
       * Orders histories by nav display name with a null context, using case-sensitive String
       * order; equals treats any two instances as equal since they behave identically.
       */
      private static class HistoryNameComparator implements java.util.Comparator
      {
        public boolean equals(Object obj) { return (obj instanceof HistoryNameComparator);}
        public int compare(Object arg1, Object arg2)
        {
          String s1 = ((BIHistory) arg1).getNavDisplayName(null);
          String s2 = ((BIHistory) arg2).getNavDisplayName(null);
          return s1.compareTo(s2);
        }

      }
      /**
       * One shared instance, used for both sorted listings in getNavChildren.
       */
      private static final java.util.Comparator histNameComparator = new HistoryNameComparator();

    /**
     * Icon returned by getIcon for every shortcuts folder.
     */
    private static final BIcon icon = BIcon.std("historyShortcutFolder.png");

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////
  
  public static final Type TYPE = Sys.loadType(BHistoryShortcuts.class);
}
