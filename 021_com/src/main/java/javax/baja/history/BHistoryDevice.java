package javax.baja.history;

import com.tridium.bql.collection.BObjectList;
import com.tridium.bql.collection.BObjectTable;
import com.tridium.history.IdCursor;
import com.tridium.history.db.BLocalHistoryDatabase;

import java.util.Comparator;

import javax.baja.agent.AgentList;
import javax.baja.bql.BIRelational;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.category.BICategorizable;
import javax.baja.collection.BICollection;
import javax.baja.collection.BIList;
import javax.baja.collection.BITable;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.security.BIProtected;
import javax.baja.security.BPermissions;
import javax.baja.space.BISpaceNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFilter;
import javax.baja.nre.util.SortUtil;

/**
 *
 * BHistoryDevice wraps the HistorySpace to represent
 * a device in that HistorySpace.
 */

public class BHistoryDevice
  extends BObject
  implements BISpaceNode, BIRelational, BICategorizable, BIProtected
{
  private static final BIcon icon = BIcon.std("device.png");

  private BHistorySpace space;

  private BOrd ordInSpace;
  
  private String deviceName;
  
////////////////////////////////////////////////////////////////
// Space Node Implementation
////////////////////////////////////////////////////////////////

  /**
   * @return the history space this device belongs to.
   */
  public BSpace getSpace()   
  {
    return space;
  }

  /**
   * @return host that the history space which the device is under
   * belongs to.
   */
  public BHost getHost()
  {
    // A device with no space has no host, which makes isMounted() false.
    return space == null ? null : space.getHost();
  }

  /**
   * @return session that the history space which the device is under
   * belongs to.
   */
  public BISession getSession()
  {
    return space == null ? null : space.getSession();
  }

  /**
   * @return true if the device has a host, else false.
   */
  public boolean isMounted()
  {
    return getHost() != null;
  }
  /**
   * @return the absolute ord to this history device.
   * This is constructed by qualifying the ord in space
   * by the space's absolute ord.
   * Returns null if space is null
   * @see #getOrdInSpace
   */
  public BOrd getAbsoluteOrd()
  {
    if (space == null)
      return null;

    // The device ord is qualified by the space's absolute ord; for example, for device "d1",
    // ordInSpace is "history:/d1".
    return BOrd.make(space.getAbsoluteOrd(), ordInSpace);
  }

  /**
   * @return the ord to the history device
   * within the host.
   */
  public BOrd getOrdInHost()
  {
    if (space == null)
      return null;
    
    BOrd spaceOrd = space.getOrdInHost();

    // A space that is not reachable within its host yields null rather than a partial ord.
    if (spaceOrd == null)
      return null;
    
    return BOrd.make(spaceOrd, ordInSpace);
    
  }
  
  /**
   * Returns the ord to this history device within the session.
   */
  public BOrd getOrdInSession()
  {
	// Within a session the device ord is the same as its ord within the space.
	return getOrdInSpace();
  }

  /**
   * @return the ord to the history device
   * within the space.
   */
  public BOrd getOrdInSpace()
  {
    if (space == null)
      return null;
    
    return ordInSpace;
  }
  
  public boolean isPendingMove()
  {
    return false;
  }
  public void setPendingMove(boolean t)
  {
  }

  public String toPathString()
  {
    return getOrdInSpace().toString();
  }
  ////////////////////////////////////////////////////////////////
// History Device Methods
////////////////////////////////////////////////////////////////  
  
  public String getDeviceName()
  {
    return deviceName;
  }
////////////////////////////////////////////////////////////////
// BINavNode Implementation
////////////////////////////////////////////////////////////////  
  
  public BOrd getNavOrd()
  {
    // Unlike the ord methods above, this one does not check for a null space, so it fails with a
    // NullPointerException when space is null.
    return BOrd.make(String.valueOf(space.getNavOrd()) + '/' + deviceName);
  }

  public String getNavName()
  {
    return deviceName;
  }

  public String getNavDisplayName(Context cx)
  {
    return deviceName;
  }

  public BIcon getNavIcon()
  {
    return getIcon();
  }

  public String getNavDescription(Context cx)
  {
    return null;
  }
  
  /**
   * Returns the folder this device is in if it is in a folder.
   */
  public BINavNode getNavParent()
  {    
    BINavNode nd = space;
    String[] groups = BHistoryService.getHistoryGroupNames(this);
    if (groups != null && groups.length > 0) {
      // Go fetch the folder
      nd = space.getNavChild("history:///");
    }
    return nd;    
    
  }

  public boolean hasNavChildren()
  {
    return true;
  }

  public BINavNode getNavChild(String name)
  {
    // A child name maps to the history id made from this device name and the child name.
    BHistoryId id = BHistoryId.make(deviceName, name);

    return space.exists(id) ? space.getHistory(id) : null;
  }
    
  public BINavNode resolveNavChild(String name)
    throws UnresolvedException
  {
    BINavNode ret = getNavChild(name);
    if (ret == null)
      throw new UnresolvedException(
              '/' + deviceName + '/' + name);
    return ret;
  }
  
  public BINavNode[] getNavChildren()
  {
    BIHistory[] hList = space.listHistories(this);
    // Sorted in place by nav display name; the same array is used as both keys and values.
    SortUtil.sort(hList, hList, histNameComparator);
    return hList;
  }
  
  public int getNavHashCode()
  {
	// Based only on the device name, so devices with the same name in different spaces produce the
	// same hash.
	return deviceName.hashCode();
  }

  public void addNavChild(BINavNode child)
  {
    throw new UnsupportedOperationException();
  }

  public void removeNavChild(BINavNode child)
  {
    throw new UnsupportedOperationException();
  }

////////////////////////////////////////////////////////////////
// BICategorizable Implementation
////////////////////////////////////////////////////////////////

  /**
   * @return category mask for the history device.  Returns the value from the CategoryService.
   */
  public BCategoryMask getCategoryMask()
  {
    // The mask is looked up by the session ord, so it depends on space being non-null.
    return BCategoryService.getService().getCategoryMask(getOrdInSession());
  }
  
  public BCategoryMask getAppliedCategoryMask()
  {
    return BCategoryService.getService().getAppliedCategoryMask(getOrdInSession());
  }
////////////////////////////////////////////////////////////////
// BIProtected Implementation
////////////////////////////////////////////////////////////////

  public BPermissions getPermissions(Context cx)
  {
    // A missing context or user grants all permissions.
    return 
      (cx == null || cx.getUser() == null) 
        ? BPermissions.all 
        : cx.getUser().getPermissionsFor(this);
  }
  
  public boolean canRead(OrdTarget target)
  {
    return target.getPermissionsForTarget().hasOperatorRead();
  }

  public boolean canWrite(OrdTarget target)
  {
    return target.getPermissionsForTarget().hasAdminWrite();
  }

  public boolean canInvoke(OrdTarget target)
  {
    return false;
  }
////////////////////////////////////////////////////////////////
// BIRelational Implementation
////////////////////////////////////////////////////////////////
  
  
  public BITable getRelation(String name)
  {
    // Appends the relation name as a history query to the device's ord within the space.
    BOrd relOrd = BOrd.make(getOrdInSpace(), new HistoryQuery(name));
    
    try
    {
      // Resolved against the local host with the local database relation context, whatever host
      // this device is mounted on.
      return (BITable)relOrd.get(BLocalHost.INSTANCE, 
                                 BLocalHistoryDatabase.getRelationContext());
    }
    catch (UnresolvedException e)
    {
      // An unresolvable relation returns null instead of throwing.
      return null;
    }
    
  }
////////////////////////////////////////////////////////////////
// BICollection implementation
////////////////////////////////////////////////////////////////
    
  /**
   * Returns a cursor iterating the histories.
   */
  public Cursor cursor()
  { 
    BIHistory[] histories = space.listHistories(this);
    // The histories are listed once, when the cursor is created.
    return new IdCursor(histories, null); 
  } 
  
  /**
   * Returns this object - filter arguments not supported
   */
  public BICollection filter(IFilter f)
  {
    // The filter argument is ignored and the whole device is returned unfiltered.
    return this;
  }
  
  /**
   * Returns a rowset list of the histories.
   */
  public BIList toList() 
  { 
    return new BObjectList(cursor()); 
  } 
  
  /**
   * Returns a rowset table of the histories.
   */
  public BITable toTable() 
  { 
    return new BObjectTable(this); 
  }

////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  public AgentList getAgents(Context cx)
  {
    AgentList agents = super.getAgents(cx);
    agents.add("workbench:NavContainerView");
    // The collection table view is replaced by the nav container view.
    agents.remove("workbench:CollectionTable");
    return agents;
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public BIcon getIcon() { return icon; } 
  
  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// Comparators
////////////////////////////////////////////////////////////////

  /**
   * Inner class to compare histories by their names.
   */
  private static class HistoryNameComparator
    implements Comparator
  {
    /**
     * Compare two BIHistory objects by their names.  Assumes
     * all of the instances in the list are BIHistorys, if not an
     * exception will result.
     */
    public int compare(Object l, Object r)
    {
      // Convert to BIHistorys first, then compare
      return ((BIHistory)l).getNavDisplayName(null).compareTo(((BIHistory)r).getNavDisplayName(null));
    }
    
    /**
     * Compare two HistoryNameComparators.  The only instance in existence should be singleton, but
     * we compare anyway just in case.
     */
    public boolean equals(Object o)
    {
      // Every instance of this class compares the same way, so all instances are treated as equal.
      return o instanceof HistoryNameComparator;
    }
  }

  private static Comparator histNameComparator = new HistoryNameComparator();
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryDevice.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BHistoryDevice(BHistorySpace space, String deviceName)
  {
    this.space = space;
    this.deviceName = deviceName;
    // Built once, at construction, from the device name, for example "history:/d1"; it does not
    // change afterward.
    this.ordInSpace = BOrd.make("history:/" + deviceName);
  }
}
