/*
 * Presents a wrapped history under a different place in the navigation tree while passing almost
 * every history, space, security, slot and property call straight to the wrapped object. Only the
 * nav parent, nav name, nav ord, nav icon, display name and agent lookup are decided here, based
 * on the nav parent given at construction and on the display-name flag. When the parent is a
 * history folder, the name and ord are built from the history id; otherwise the ord, but not the
 * icon, comes from the wrapped history. The wrapped history and parent are fixed at construction
 * and the class keeps no other state.
 */
package com.tridium.history;

import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.collection.BICollection;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySummary;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistoryRecordSet;
import javax.baja.history.HistoryException;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.nav.BINavNode;
import javax.baja.security.BPermissions;
import javax.baja.space.BSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 *
 *BHistoryMirror is a wrapper around a history.  All calls are delegated to
 *the wrapped history, except that the mirror supplies its own nav parent,
 *nav name, nav ord, nav icon and display name.
 *
 */
public class BHistoryMirror
  extends BObject
  implements BIHistory
{

  public BHistoryId getId()
  {
    return this.history.getId();
  }

  public BHistorySummary getSummary()
  {
    return this.history.getSummary();
  }

  public BTypeSpec getRecordType()
  {
    return this.history.getRecordType();
  }

  public BHistoryConfig getConfig()
  {
    return this.history.getConfig();
  }

  public void renameHistory(String name)
    throws HistoryException
  {
    this.history.renameHistory(name);
  }

  public int getRecordCount()
    throws HistoryException
  {
    return this.history.getRecordCount();
  }

  public BAbsTime getFirstTimestamp()
    throws HistoryException
  {
    return this.history.getFirstTimestamp();
  }

  public BAbsTime getLastTimestamp()
    throws HistoryException
  {
    return this.history.getLastTimestamp();
  }

  public BHistoryRecord getLastRecord()
    throws HistoryException
  {
    return this.history.getLastRecord();
  }

  public final Cursor scan()
    throws HistoryException
  {
    // Forward order is the default; subclasses override scan(boolean) and this final overload
    // follows that override.
    return scan(false);
  }

  public Cursor scan(boolean backwards)
    throws HistoryException
  {
    return this.history.scan(backwards);
  }

  public BICollection timeQuery(BAbsTime startTime, BAbsTime endTime)
    throws HistoryException
  {
    return this.history.timeQuery(startTime, endTime);
  }

  public BICollection timeQuery(BAbsTime startTime, BAbsTime endTime, boolean backwards)
    throws HistoryException
  {
    return this.history.timeQuery(startTime, endTime, backwards);
  }

  public void append(BIHistoryRecordSet records)
    throws HistoryException
  {
    this.history.append(records);
  }

  public void update(BHistoryRecord record, Context cx)
    throws HistoryException
  {
    this.history.update(record, cx);
  }

  public void flush()
    throws HistoryException
  {
    this.history.flush();
  }

  public BHost getHost()
  {
    return this.history.getHost();
  }

  public BISession getSession()
  {
    return this.history.getSession();
  }

  public BSpace getSpace()
  {
    return this.history.getSpace();
  }

  public boolean isMounted()
  {
    return this.history.isMounted();
  }

  public BOrd getAbsoluteOrd()
  {
    return this.history.getAbsoluteOrd();
  }

  public BOrd getOrdInHost()
  {
    return this.history.getOrdInHost();
  }

  public BOrd getOrdInSession()
  {
    return this.history.getOrdInSession();
  }

  public BOrd getOrdInSpace()
  {
    return this.history.getOrdInSpace();
  }

  public boolean isPendingMove()
  {
    return this.history.isPendingMove();
  }

  public void setPendingMove(boolean pendingMove)
  {
    this.history.setPendingMove(pendingMove);
  }

  public String toPathString()
  {
    return this.history.toPathString();
  }

  public String getNavName()
  {
    // Under a history folder the name is rebuilt from the id so that it always begins with "//":
    // an id string starting with "/" gets one more slash, any other gets two, so both "/x" and "x"
    // become "//x".
    if (this.navParent instanceof BHistoryFolder)
    {
      String name = this.getId().encodeToString();
      StringBuffer buf = new StringBuffer();
      if (name.startsWith("/"))
      {
        buf.append("/");
      }
      else
      {
        buf.append("//");
      }
      buf.append(name);
      return(buf.toString());
    }
    // With any other parent the plain encoded id is the nav name, with no added slashes.
    return (this.getId().encodeToString());

  }

  public String getNavDisplayName(Context cx)
  {
    // Full display stays off unless the context carries a boolean facet named
    // fullHistoryDisplayName set to true; a null context or a facet of another type leaves it off.
    boolean fullDisplay = false;
    if (cx != null)
    {
      BObject o = cx.getFacet("fullHistoryDisplayName");
      if (o instanceof BBoolean)
      {
        fullDisplay = ((BBoolean) o).getBoolean();
      }
    }
    // The short form is used only when the mirror was built with the flag set and the caller did
    // not ask for the full name.
    if ((this.useHistoryNavDisplayName == true) && !fullDisplay)
    {
      return (this.history.getNavDisplayName(cx));
    }
    // The full form puts the device name from the history id before the wrapped history's name, so
    // device "d" and history name "h" give "d/h".
    StringBuffer buf = new StringBuffer();
    buf.append(this.getId().getDeviceName());
    buf.append('/');
    // The facet is forced to false for the inner call, so a wrapped history that reads this facet
    // returns its short name and the device name is not added twice.
    buf.append(this.history.getNavDisplayName(new BasicContext(cx, BFacets.make("fullHistoryDisplayName", false))));
    return (buf.toString());

  }

  public String getNavDescription(Context cx)
  {
    return (this.history.getNavDescription(cx));
  }

  public BINavNode getNavParent()
  {
    // Returns the parent passed at construction, not the wrapped history's own nav parent.
    return(this.navParent);
  }

  public boolean hasNavChildren()
  {
    return (this.history.hasNavChildren());
  }

  public BINavNode getNavChild(String navName)
  {
    return (this.history.getNavChild(navName));
  }

  public BINavNode resolveNavChild(String navName)
  {
    return (this.history.resolveNavChild(navName));
  }

  public BINavNode[] getNavChildren()
  {
    return (this.history.getNavChildren());
  }

  public BOrd getNavOrd()
  {
    // Under a history folder the ord is the folder's ord followed by the same slash rule as the
    // nav name, so folder ord "F" and id "x" give "F//x".
    if (this.navParent instanceof BHistoryFolder)
    {
      String name = this.getId().encodeToString();
      StringBuffer buf = new StringBuffer();
      buf.append(this.navParent.getNavOrd().toString());
      if (name.startsWith("/"))
      {
        buf.append("/");
      }
      else
      {
        buf.append("//");
      }
      buf.append(name);
      return(BOrd.make(buf.toString()));
    }
    else
    {
      // Any other parent uses the wrapped history's own ord, so resolving this node leads back to
      // the real history.
      return (this.history.getNavOrd());
    }
  }

  public BIcon getNavIcon()
  {
    // Under a folder the history looks like itself; elsewhere it shows the shortcut icon so it
    // reads as a link to a history kept somewhere else.
    if (this.navParent instanceof BHistoryFolder)
    {
      return (this.history.getNavIcon());
    }
    else
    {
      return icon;
    }
  }

  public BCategoryMask getAppliedCategoryMask()
  {
    return (this.history.getAppliedCategoryMask());
  }

  public BCategoryMask getCategoryMask()
  {
    return (this.history.getCategoryMask());
  }

  public BPermissions getPermissions(Context cx)
  {
    return(this.history.getPermissions(cx));
  }

  public boolean canRead(OrdTarget target)
  {
    return (this.history.canRead(target));
  }

  public boolean canWrite(OrdTarget target)
  {
    return (this.history.canWrite(target));
  }

  public boolean canInvoke(OrdTarget target)
  {
    return (this.history.canInvoke(target));
  }


  public String getDisplayName(Context cx)
  {
    // Routed through getNavDisplayName so the title follows the same device-prefix and facet rules
    // as the tree label.
    return (this.getNavDisplayName(cx));
  }

  public String getDisplayName(Slot slot, Context cx)
  {
    return (this.history.getDisplayName(slot, cx));
  }

  public BFacets getSlotFacets(Slot slot)
  {
    return (this.history.getSlotFacets(slot));
  }

  public String propertyValueToString(Property prop, Context cx)
  {
    return (this.history.propertyValueToString(prop, cx));
  }

  public Slot getSlot(String name)
  {
    return (this.history.getSlot(name));
  }

  public Property getProperty(String name)
  {
    return (this.history.getProperty(name));
  }

  public int getSlotCount()
  {
    return (this.history.getSlotCount());
  }

  public int getSlotCount(Class type)
  {
    return (this.history.getSlotCount(type));
  }

  public Slot[] getSlotsArray()
  {
    return (this.history.getSlotsArray());
  }

  public SlotCursor getSlots()
  {
    return (this.history.getSlots());
  }

  public Property[] getPropertiesArray()
  {
    return (this.history.getPropertiesArray());
  }

  public Property[] getFrozenPropertiesArray()
  {
    return (this.history.getFrozenPropertiesArray());
  }

  public Property[] getDynamicPropertiesArray()
  {
    return (this.history.getDynamicPropertiesArray());
  }

  public SlotCursor getProperties()
  {
    return (this.history.getProperties());
  }

  public BComplex loadSlots()
  {
    return (this.history.loadSlots());
  }

  public void lease()
  {
    this.history.lease();
  }

  public void lease(int priority, long timeRemaining)
  {
    this.history.lease(priority, timeRemaining);
  }

  public BValue get(Property prop)
  {
    return (this.history.get(prop));
  }

  public BValue get(String name)
  {
    return (this.history.get(name));
  }

  public void set(Property prop, BValue value, Context cx)
  {
    this.history.set(prop, value, cx);
  }

  public void set(String name, BValue value)
  {
    this.history.set(name, value);
  }

  public int getFlags(Slot slot)
  {
    return (this.history.getFlags(slot));
  }

  public void setFlags(Slot slot, int flags, Context cx)
  {
    this.history.setFlags(slot, flags, cx);
  }

  public Property add(String propName, BValue value, int flags, BFacets facets, Context cx)
  {
    return (this.history.add(propName, value, flags, facets, cx));
  }

  public void remove(String propName, Context cx)
  {
    this.history.remove(propName, cx);
  }

  public void remove(Property prop, Context cx)
  {
    this.history.remove(prop, cx);
  }

  public void removeAll(Context cx)
  {
    this.history.removeAll(cx);
  }

  public void rename(Property prop, String newName, Context cx)
  {
    this.history.rename(prop, newName, cx);
  }

  public void setFacets(Slot slot, BFacets facets, Context cx)
  {
    this.history.setFacets(slot, facets, cx);
  }

  public void reorder(Property[] props, Context cx)
  {
    this.history.reorder(props, cx);
  }

  public void reorderToTop(Property prop, Context cx)
  {
    this.history.reorderToTop(prop, cx);
  }

  public void reorderToBottom(Property prop, Context cx)
  {
    this.history.reorderToBottom(prop, cx);
  }

  public AgentList getAgents(Context context)
  {
    // Agents come from the wrapped history when it is a BObject, so views registered for it also
    // apply to the mirror; otherwise the mirror's own type supplies them.
    if (this.history instanceof BObject)
    {
      return (((BObject) this.history).getAgents(context));
    }
    return (super.getAgents(context));
  }


// Creation
  public BHistoryMirror(BIHistory history, BINavNode navParent)
  {
    // Sets the display-name flag to false before the fields are assigned; only the three-argument
    // constructor changes it afterward.
    initDefaults();
    this.history = history;
    this.navParent = navParent;
  }

  public BHistoryMirror(BIHistory history, BINavNode navParent, boolean useHis)
  {
    this(history, navParent);
    // Passing true makes getNavDisplayName return the wrapped history's own name unless the full
    // name is requested.
    this.useHistoryNavDisplayName = useHis;
  }

// Property init
  private final void initDefaults()
  {
    this.useHistoryNavDisplayName = false;
  }

//Type
  public Type getType()
  {
    return (TYPE);
  }

  public static final Type TYPE =
    Sys.loadType(BHistoryMirror.class);

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////
// Private
///////////////////////////////////////////////////////////////////////
  private static final BIcon icon = BIcon.std("historyShortcut.png");

  /**
   * Every delegated call goes to this object; it is set once in the constructor and never
   * replaced.
   */
  private BIHistory history;
  /**
   * Decides the naming mode: a BHistoryFolder parent switches on the id-based nav name, the
   * folder-relative ord and the wrapped history's icon.
   */
  private BINavNode navParent;
  /**
   * When true, the short display name is shown instead of the device-prefixed one.
   */
  private boolean useHistoryNavDisplayName;

}
