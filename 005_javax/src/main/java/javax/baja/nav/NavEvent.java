package javax.baja.nav;

import javax.baja.category.BCategoryMask;
import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

/**
 * NavEvent tells that the children of a nav node changed.  The
 * parent is identified by its nav ord, so that a listener can
 * match it against the nodes it shows.
 *
 * @see NavListener
 */
public class NavEvent
{

////////////////////////////////////////////////////////////////
// Ids
////////////////////////////////////////////////////////////////

  /** A child was added. */
  public static final int ADDED = 1;
  /** A child was removed. */
  public static final int REMOVED = 2;
  /** A child was renamed. */
  public static final int RENAMED = 3;
  /** The children were reordered. */
  public static final int REORDERED = 4;
  /** A child was replaced by another object under the same name. */
  public static final int REPLACED = 5;
  /** The categories of a node changed. */
  public static final int RECATEGORIZED = 6;

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  public static NavEvent makeAdded(BINavNode parent, String childName, Context cx)
  {
    // For ADDED, REMOVED and REPLACED the old and new child names are the same name.
    return new NavEvent(ADDED, ordOf(parent), childName, childName, null, cx);
  }

  public static NavEvent makeRemoved(BINavNode parent, String childName, Context cx)
  {
    return new NavEvent(REMOVED, ordOf(parent), childName, childName, null, cx);
  }

  public static NavEvent makeRenamed(BINavNode parent, String oldName, String newName, Context cx)
  {
    return new NavEvent(RENAMED, ordOf(parent), oldName, newName, null, cx);
  }

  public static NavEvent makeAdded(BOrd parentOrd, String childName, Context cx)
  {
    return new NavEvent(ADDED, parentOrd, childName, childName, null, cx);
  }

  public static NavEvent makeRemoved(BOrd parentOrd, String childName, Context cx)
  {
    return new NavEvent(REMOVED, parentOrd, childName, childName, null, cx);
  }

  public static NavEvent makeRenamed(BOrd parentOrd, String oldName, String newName, Context cx)
  {
    return new NavEvent(RENAMED, parentOrd, oldName, newName, null, cx);
  }

  /**
   * The children of parent now have the order of names.
   */
  public static NavEvent makeReordered(BINavNode parent, String[] names, Context cx)
  {
    // The array is cloned here and in getReorderedNames, so neither the caller nor a listener can
    // change the event's order.
    return new NavEvent(REORDERED, ordOf(parent), null, null, names.clone(), cx);
  }

  public static NavEvent makeReplaced(BINavNode parent, String childName, Context cx)
  {
    return makeReplaced(ordOf(parent), childName, cx);
  }

  public static NavEvent makeReplaced(BOrd parentOrd, String childName, Context cx)
  {
    return new NavEvent(REPLACED, parentOrd, childName, childName, null, cx);
  }

  /**
   * The category mask of the node changed from oldMask to newMask.
   */
  public static NavEvent makeRecategorized(BINavNode node, BCategoryMask oldMask, BCategoryMask newMask, Context cx)
  {
    // This event carries no child names, and its ord is the node's own, not its parent's.
    NavEvent e = new NavEvent(RECATEGORIZED, ordOf(node), null, null, null, cx);
    e.oldMask = oldMask;
    e.newMask = newMask;
    return e;
  }

  /**
   * A null node or null nav ord becomes BOrd.NULL. The BOrd factories pass their ord through
   * unchanged.
   */
  private static BOrd ordOf(BINavNode node)
  {
    BOrd ord = node == null ? null : node.getNavOrd();
    return ord == null ? BOrd.NULL : ord;
  }

  protected NavEvent(int id, BOrd parentOrd, String oldChildName, String newChildName,
                     String[] names, Context cx)
  {
    this.id = id;
    this.parentOrd = parentOrd;
    this.oldChildName = oldChildName;
    this.newChildName = newChildName;
    this.names = names;
    this.cx = cx;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the event id, such as ADDED.
   */
  public int getId() { return id; }

  /**
   * Get the nav ord of the old child: the parent's ord and the old
   * child name, separated by "/".
   */
  public BOrd getOldChildOrd()
  {
    // Example: parent "station:|slot:/Drivers" and child "Net" give "station:|slot:/Drivers/Net".
    // A parent ending in "/", such as "station:|slot:/", gets no second slash. This is meaningful
    // only for events that carry a child name.
    String p = String.valueOf(parentOrd);
    return BOrd.make(p.endsWith("/") ? p + oldChildName : p + "/" + oldChildName);
  }

  /**
   * Get the nav ord of the parent whose children changed
   * (for RECATEGORIZED, of the node itself).
   */
  public BOrd getParentOrd() { return parentOrd; }

  /**
   * Get the name of the child before the change.
   */
  public String getOldChildName() { return oldChildName; }

  /**
   * Get the name of the child after the change.
   */
  public String getNewChildName() { return newChildName; }

  /**
   * Get the new order of the children of a REORDERED event.
   */
  public String[] getReorderedNames() { return names == null ? null : names.clone(); }

  public BCategoryMask getOldCategoryMask() { return oldMask; }

  public BCategoryMask getNewCategoryMask() { return newMask; }

  /**
   * Get the context of the change, or null.
   */
  public Context getContext() { return cx; }

  /**
   * Get the facets of the event's context (such as "close" on a replace), never null.
   */
  public BFacets getFacets()
  {
    // Falls back to BFacets.NULL when there is no context or the context has no facets.
    BFacets f = cx == null ? null : cx.getFacets();
    return f == null ? BFacets.NULL : f;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer("NavEvent ");
    // ID_NAMES is indexed by id-1, so its entries must keep the order of the id constants 1 to 6.
    s.append(ID_NAMES[id-1]).append(' ').append(parentOrd);
    // Renames show old -> new, and other events show the single child name.
    if (id == RENAMED) s.append(' ').append(oldChildName).append(" -> ").append(newChildName);
    else if (newChildName != null) s.append(' ').append(newChildName);
    if (names != null)
    {
      s.append(" [");
      for (int i=0; i<names.length; ++i) s.append(i > 0 ? "," : "").append(names[i]);
      s.append(']');
    }
    if (id == RECATEGORIZED) s.append(' ').append(oldMask).append(" -> ").append(newMask);
    return s.toString();
  }

  private static final String[] ID_NAMES =
    { "added", "removed", "renamed", "reordered", "replaced", "recategorized" };

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private int id;
  private BOrd parentOrd;
  private String oldChildName;
  private String newChildName;
  private String[] names;
  private BCategoryMask oldMask;
  private BCategoryMask newMask;
  private Context cx;
}
