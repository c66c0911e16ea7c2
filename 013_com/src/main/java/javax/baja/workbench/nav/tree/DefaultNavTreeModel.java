/*
 * Wraps a single nav node as the source of a tree's top level. With rootVisible false, the
 * default, the top level is the root's children and the root itself never appears; with it true,
 * the root is the one top-level node.
 */
package javax.baja.workbench.nav.tree;

import javax.baja.nav.BINavNode;
import javax.baja.ui.tree.TreeNode;

/**
 * DefaultNavTreeModel maps a NavNode tree into a UI tree.
 */
public class DefaultNavTreeModel
  extends NavTreeModel
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  public DefaultNavTreeModel(BINavNode root)
  {
    // The root tree node has no parent; its children are read from the nav node through
    // NavTreeNode.
    this.root = new NavTreeNode(this, null, root);
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public BINavNode getRootNavNode() { return root.navNode; }

  public void setRootVisible(boolean v) { this.rootVisible = v; }

  public boolean getRootVisible() { return rootVisible; }

////////////////////////////////////////////////////////////////
// TreeModel
////////////////////////////////////////////////////////////////

  public int getRootCount()
  {
    // Example: a hidden root with three nav children gives a count of 3 and getRoot(2) returns the
    // third child; a visible root gives 1, and getRoot then ignores the index.
    if (rootVisible)
      return 1;
    else
      return root.getChildCount();
  }

  public TreeNode getRoot(int index)
  {
    return rootVisible ? root : root.getChild(index);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private NavTreeNode root;
  private boolean rootVisible = false;
}
