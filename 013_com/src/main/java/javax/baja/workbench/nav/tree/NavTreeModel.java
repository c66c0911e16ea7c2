package javax.baja.workbench.nav.tree;

import com.tridium.workbench.shell.WbMain;

import java.util.HashMap;

import javax.baja.naming.BLocalHost;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.BNavFileNode;
import javax.baja.nav.NavEvent;
import javax.baja.nre.util.SortUtil;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.ui.tree.TreeModel;

/**
 * NavTreeModel is the abstract class that provides
 * the listening support for BNavTree.  The BNavTree
 * is also responsible for subscribing the model to
 * all the nav events.
 *
 * @see BNavTree
 */
public abstract class NavTreeModel
  extends TreeModel
{

////////////////////////////////////////////////////////////////
// Lookup
////////////////////////////////////////////////////////////////

  /**
   * Lookup a node by Ord or null if not found.
   */
  public NavTreeNode lookup(BOrd ord)
  {
    // Only nodes passed to add, or put there by remap, can be found; a node not yet added returns
    // null.
    return (NavTreeNode)ordMap.get(ord);
  }

  /**
   * Add a new node and its children to the model.
   */
  public void add(NavTreeNode node)
  {
    // map ord to node
    if (node.navOrd != null)
      ordMap.put(node.navOrd, node);

    // recursive add to map
    NavTreeNode[] children = node.children;
    // Unloaded children are null or the array is null, and both are skipped.
    if (children != null)
      for(int i=0; i<children.length; ++i)
        if (children[i] != null)
          add(children[i]);
  }

  /**
   * Remove a node and its children from the model.
   */
  public void remove(NavTreeNode node)
  {
    // remove from mapping
    if (ordMap.get(node.navOrd) == node)
      ordMap.remove(node.navOrd);

    // recursive remove from map
    NavTreeNode[] children = node.children;
    if (children != null)
      for(int i=0; i<children.length; ++i)
        if (children[i] != null)
          remove(children[i]);
  }

  /**
   * Remap an old to new Ord for a given node
   */
  void remap(NavTreeNode node, BOrd oldOrd, BOrd newOrd)
  {
    // The old ord is dropped even if it now belongs to another node.
    ordMap.remove(oldOrd);
    ordMap.put(newOrd, node);
  }

////////////////////////////////////////////////////////////////
// NavEvent handling
////////////////////////////////////////////////////////////////

  public void navEvent(NavEvent event)
  {
    // Event ids without a case here are ignored.
    switch(event.getId())
    {
      case 1: added(event);     break;
      case 2: removed(event);   break;
      case 3: renamed(event);   break;
      case 4: reordered(event); break;
      case 5: replaced(event);  break;
    }
  }

  protected void added(NavEvent event)
  {
    NavTreeNode parent = eventToNode(event);
    if (parent != null)
    {
      BINavNode navChild = parent.navNode.getNavChild(event.getNewChildName());
      if (navChild != null)
      {
        NavTreeNode navTreeChild = makeNavTreeNode(parent, navChild);
        if (navTreeChild != null)
          parent.addChild(navTreeChild);
      }
    }
  }

  protected void removed(NavEvent event)
  {
    // lookup parent node
    NavTreeNode parent = eventToNode(event);
    if (parent == null) return;

    // Passing false means a missing child is left as not found rather than loaded.
    NavTreeNode child = parent.getChild(event.getOldChildName(), false);
    if (child != null)
      parent.removeChild(child);
  }

  protected void renamed(NavEvent event)
  {
    // refresh the parent so its children pick up
    // their new names from the nav nodes

    // lookup parent node
    NavTreeNode parent = eventToNode(event);
    if (parent == null) return;

    parent.refresh(false);
  }

  protected void reordered(NavEvent event)
  {
    // Since we don't know their arrangement,
    // the easiest thing to do is just refresh
    // the children of the affected node

    // lookup parent node
    NavTreeNode parent = eventToNode(event);
    if (parent == null) return;

    parent.refresh(false);
  }

  protected void replaced(NavEvent event)
  {
    // just replace the old node with a new one
    // which will find its nodes from the nav node

    // get node
    NavTreeNode parent = eventToNode(event);
    // A parent whose children were never loaded has nothing to replace, so the event is ignored.
    if (parent == null || parent.children == null) return;

    // lookup old node being replaced
    NavTreeNode oldNode = parent.getChild(event.getOldChildName(), false);

    // check if new node exists
    BINavNode n = parent.navNode.getNavChild(event.getOldChildName());
    NavTreeNode newNode = null;
    if (n != null)
      newNode = makeNavTreeNode(parent, n);

    if (oldNode != null)
    {
      // get close hint
      boolean close = event.getFacets().getb("close", false);

      // close old node
      if (close)
        oldNode.setExpanded(false);

      // replace
      if (newNode == null)
        parent.removeChild(oldNode);
      else
        parent.replaceChild(oldNode, newNode);
    }
    else if (newNode != null)
    {
      parent.addChild(newNode);
    }
  }

////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * Internal helper to lookup the tree node for a nav event.
   * Uses lookup by ord.  If node represents a file, then
   * returns null so we don't propogate the event.
   */
  NavTreeNode eventToNode(NavEvent event)
  {
    // lookup parent node
    NavTreeNode parent = lookup(event.getParentOrd());
    if (parent == null)
      return null;

    // we cannot propogate lazy node updates
    if (parent.getNavNode() instanceof BNavFileNode)
      return null;
    return parent;
  }

  /**
   * Factory for creating nodes, typically overridden.
   */
  public NavTreeNode makeNavTreeNode(NavTreeNode parent, BINavNode navNode)
  {
    // KIOSK
    if (parent != null && parent.navNode == BLocalHost.INSTANCE)
      if (!WbMain.isKioskAccessible(navNode.getNavOrd()))
        return null;

    if (navNode instanceof BComponent)
    {
      // filter hidden nodes
      BComponent c = (BComponent)navNode;
      BComplex p = c.getParent();
      Property prop = c.getPropertyInParent();
      if (p != null && prop != null)
      {
        // A component in a hidden property of its parent gets no tree node, so callers must handle
        // a null result.
        if (Flags.isHidden(p, prop))
          return null;
      }
    }

    return new NavTreeNode(this, parent, navNode);
  }

  void dumpOrdMap()
  {
    System.out.println("===== NavTreeModel.ordMap =====");
    BOrd[] keys = new BOrd[ordMap.size()];
    keys = (BOrd[])ordMap.keySet().toArray(keys);
    SortUtil.sort(keys);
    for(int i=0; i<keys.length; ++i)
    {
      NavTreeNode n = lookup(keys[i]);
      System.out.println(" " + keys[i] + " -> " + n.navName + " @ " + " " + n.navOrd);
    }
    System.out.println("===============================");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  HashMap ordMap = new HashMap(); // Ord -> NavTreeNode
}
