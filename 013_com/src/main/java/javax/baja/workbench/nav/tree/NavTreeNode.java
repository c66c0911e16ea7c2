package javax.baja.workbench.nav.tree;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.sys.BIcon;
import javax.baja.ui.tree.TreeNode;
import javax.baja.ui.tree.TreeSelection;

/**
 * NavTreeNode is the tree node over one nav node.  Its children are
 * read from the nav node the first time they are asked for, built
 * through the model's makeNavTreeNode, and registered in the model by
 * ord so that nav events find them.
 */
public class NavTreeNode
  extends TreeNode
{
  public NavTreeNode(NavTreeModel model, NavTreeNode parent, BINavNode navNode)
  {
    super(model, parent);
    this.navTreeModel = model;
    this.navNode = navNode;
    // The ord and name are read once here; later changes on the nav node are not seen by this tree
    // node.
    this.navOrd = navNode.getNavOrd();
    this.navName = navNode.getNavName();
  }

  public BINavNode getNavNode() { return navNode; }

  public BOrd getNavOrd() { return navOrd; }

  public String getText()
  {
    String s = navNode.getNavDisplayName(null);
    // Falls back to the nav name when there is no display name.
    return s != null ? s : navName;
  }

  public BImage getIcon()
  {
    if (icon == null)
    {
      BIcon i = navNode.getNavIcon();
      // Only a non-null icon is cached; a null icon is asked for again on the next call.
      if (i != null) icon = BImage.make(i);
    }
    return icon;
  }

  public Object getSubject() { return navNode; }

////////////////////////////////////////////////////////////////
// Children
////////////////////////////////////////////////////////////////

  public boolean hasChildren()
  {
    // Once the children are read, the answer comes from them and the nav node is not asked.
    if (children != null) return children.length > 0;
    return navNode.hasNavChildren();
  }

  public int getChildCount()
  {
    return load().length;
  }

  /**
   * The child nodes, read from the nav node the first time.
   */
  public NavTreeNode[] getChildren() { return load(); }

  public TreeNode getChild(int index)
  {
    return load()[index];
  }

  /**
   * Get the child by nav name; when the children are not read yet
   * they are read first if load is true, else null is returned.
   */
  public NavTreeNode getChild(String name, boolean load)
  {
    // Looking up a child by name does not force a read unless load is set.
    if (children == null && !load) return null;
    NavTreeNode[] kids = load();
    for(int i=0; i<kids.length; ++i)
      if (kids[i].navName != null && kids[i].navName.equals(name)) return kids[i];
    return null;
  }

  NavTreeNode[] load()
  {
    if (children == null)
    {
      BINavNode[] navKids = navNode.getNavChildren();
      ArrayList acc = new ArrayList();
      // A null array and null entries are skipped, and makeNavTreeNode may return null to leave a
      // child out.
      for(int i=0; navKids != null && i<navKids.length; ++i)
      {
        if (navKids[i] == null) continue;
        NavTreeNode n = navTreeModel.makeNavTreeNode(this, navKids[i]);
        if (n != null) acc.add(n);
      }
      children = (NavTreeNode[])acc.toArray(new NavTreeNode[acc.size()]);
      // Each child is registered in the model by ord so that nav events can find it.
      for(int i=0; i<children.length; ++i)
        navTreeModel.add(children[i]);
    }
    return children;
  }

  public void addChild(NavTreeNode child)
  {
    // Not read yet: starting the array here would stop load from ever reading the other children,
    // so only the tree is updated.
    if (children == null) { navTreeModel.updateTree(); return; }
    NavTreeNode[] a = new NavTreeNode[children.length+1];
    System.arraycopy(children, 0, a, 0, children.length);
    a[children.length] = child;
    children = a;
    navTreeModel.add(child);
    navTreeModel.updateTree();
  }

  public void removeChild(NavTreeNode child)
  {
    if (children == null) return;
    ArrayList acc = new ArrayList();
    for(int i=0; i<children.length; ++i)
      if (children[i] != child) acc.add(children[i]);
    children = (NavTreeNode[])acc.toArray(new NavTreeNode[acc.size()]);
    navTreeModel.remove(child);
    // Removing the last child collapses the node.
    if (children.length == 0 && isExpanded()) setExpanded(false);
    navTreeModel.updateTree();
  }

  public void replaceChild(NavTreeNode oldChild, NavTreeNode newChild)
  {
    if (children == null) return;
    for(int i=0; i<children.length; ++i)
      if (children[i] == oldChild)
      {
        navTreeModel.remove(oldChild);
        // Every slot holding oldChild is replaced.
        children[i] = newChild;
        navTreeModel.add(newChild);
      }
    navTreeModel.updateTree();
  }

  /**
   * Read the children again from the nav node.  Children that stay
   * keep their expanded state; with deep, expanded ones are read
   * again too.
   */
  public void refresh(boolean deep)
  {
    // The nav node is marked while its children are read again, and the finally removes the mark
    // even when the refresh throws.
    refreshing.add(navNode);
    try { doRefresh(deep); }
    finally { refreshing.remove(navNode); }
  }

  /**
   * Is the tree node over this nav node reading its children again
   * right now (nav nodes cache their children and drop them then).
   */
  public static boolean performingRefresh(BINavNode navNode)
  {
    return navNode != null && refreshing.contains(navNode);
  }

  private void doRefresh(boolean deep)
  {
    NavTreeNode[] old = children;
    // Children never read have nothing to refresh.
    if (old == null) { navTreeModel.updateTree(); return; }
    // Old children are unregistered before load registers the new ones, since both use the same
    // ords.
    for(int i=0; i<old.length; ++i) navTreeModel.remove(old[i]);
    children = null;
    // Cleared so the icon is asked for again.
    icon = null;
    NavTreeNode[] kids = load();
    TreeSelection sel = navTreeModel.getTree() == null ? null : navTreeModel.getTree().getSelection();
    for(int i=0; i<kids.length; ++i)
      for(int j=0; j<old.length; ++j)
      {
        // Old and new children are matched by nav ord. An old child with a null ord passes on no
        // selection or expansion.
        if (old[j].navOrd == null || !old[j].navOrd.equals(kids[i].navOrd)) continue;
        // a selected node stays selected in its new tree node
        if (sel != null && sel.isSelected(old[j]))
        {
          sel.deselect(old[j]);
          sel.add(kids[i]);
        }
        if (old[j].isExpanded())
        {
          // When deep, the old grandchildren are kept and then read again below. Otherwise new
          // tree nodes are made over the old nav nodes without asking the nav node again.
          if (deep || old[j].children == null) kids[i].children = old[j].children;
          else kids[i].adopt(old[j].children, sel);
          kids[i].setExpanded(true);
          // The deep refresh recurses only into children that were actually read.
          if (deep && old[j].children != null) kids[i].refresh(true);
        }
      }
    if (kids.length == 0 && isExpanded()) setExpanded(false);
    navTreeModel.updateTree();
  }

  public void refresh()
  {
    refresh(true);
  }

  private void adopt(NavTreeNode[] oldKids, TreeSelection sel)
  {
    ArrayList acc = new ArrayList();
    for(int i=0; i<oldKids.length; ++i)
    {
      // The nav nodes are reused, but each gets a new tree node registered in the model, and
      // selection and expansion follow it down.
      NavTreeNode n = navTreeModel.makeNavTreeNode(this, oldKids[i].navNode);
      if (n == null) continue;
      acc.add(n);
      navTreeModel.add(n);
      if (sel != null && sel.isSelected(oldKids[i])) { sel.deselect(oldKids[i]); sel.add(n); }
      if (oldKids[i].isExpanded())
      {
        if (oldKids[i].children != null) n.adopt(oldKids[i].children, sel);
        n.setExpanded(true);
      }
    }
    children = (NavTreeNode[])acc.toArray(new NavTreeNode[acc.size()]);
  }

  public String toString() { return String.valueOf(navOrd); }

  /**
   * The set is keyed by identity, so nav nodes that are equal but distinct are tracked apart. It
   * is synchronized because performingRefresh is static and may be called from any thread.
   */
  private static final java.util.Set refreshing =
    java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(new java.util.IdentityHashMap()));

  final NavTreeModel navTreeModel;
  final BINavNode navNode;
  BOrd navOrd;
  String navName;
  NavTreeNode[] children;
  BImage icon;
  /**
   * Set while a drag is over this node; the renderer reads it to paint the drop target.
   */
  boolean isDragOver;
}
