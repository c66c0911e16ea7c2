package javax.baja.ui.tree;

import java.util.ArrayList;

import javax.baja.gx.BImage;

/**
 * TreeNode is one node of a TreeModel. A node shows its children only
 * while it is expanded; a node without children never counts as expanded
 * on screen, and a collapsed ancestor hides its whole subtree while each
 * descendant keeps its own expanded state.
 */
public abstract class TreeNode
{
  public TreeNode(TreeModel model)
  {
    // Every node needs a model, since tree, selection and row lookups all go through it.
    if (model == null) throw new NullPointerException("null model");
    this.model = model;
    this.parent = null;
    this.depth = 0;
  }

  /**
   * Construct a node of the model under parent; a null parent makes a root.
   */
  protected TreeNode(TreeModel model, TreeNode parent)
  {
    if (model == null) throw new NullPointerException("null model");
    this.model = model;
    this.parent = parent;
    // Depth counts from the root: a root is 0, its child 1, a grandchild 2.
    this.depth = parent == null ? 0 : parent.depth + 1;
  }

  public TreeNode(TreeNode parent)
  {
    if (parent == null) throw new NullPointerException("null parent");
    // A child shares its parent's model, so a whole subtree uses one model.
    this.model = parent.model;
    this.parent = parent;
    this.depth = parent.depth + 1;
  }

////////////////////////////////////////////////////////////////
// Content
////////////////////////////////////////////////////////////////

  /**
   * Get the text shown for the node.
   */
  public abstract String getText();

  public BImage getIcon() { return null; }

  /**
   * Get the object the node stands for.
   */
  public Object getSubject() { return this; }

  public String toString() { return getText(); }

////////////////////////////////////////////////////////////////
// Structure
////////////////////////////////////////////////////////////////

  public TreeModel getModel() { return model; }

  public BTree getTree() { return model.getTree(); }

  public TreeNode getParent() { return parent; }

  public int getDepth() { return depth; }

  /**
   * The base node has no children; a subclass overrides getChildCount and getChild together.
   */
  public boolean hasChildren() { return getChildCount() > 0; }

  public int getChildCount() { return 0; }

  /**
   * With no children in the base node, every index throws.
   */
  public TreeNode getChild(int index) { throw new IndexOutOfBoundsException(String.valueOf(index)); }

  public int getChildIndex(TreeNode node)
  {
    int n = getChildCount();
    for (int i=0; i<n; ++i)
      if (getChild(i) == node) return i;
    return -1;
  }

  public boolean isDescendantOf(TreeNode ancestor)
  {
    // The walk starts at the parent, so a node is never its own descendant.
    for (TreeNode n = parent; n != null; n = n.parent)
      if (n == ancestor) return true;
    return false;
  }

  /**
   * Get the nodes from the root down to this one.
   */
  public TreeNode[] getPathFromRoot()
  {
    ArrayList acc = new ArrayList();
    // Inserting at 0 while walking up puts the root first: a depth 2 node gives [root, child,
    // this].
    for (TreeNode n = this; n != null; n = n.parent) acc.add(0, n);
    return (TreeNode[])acc.toArray(new TreeNode[acc.size()]);
  }

////////////////////////////////////////////////////////////////
// Expansion
////////////////////////////////////////////////////////////////

  public final boolean isExpanded() { return expanded; }

  /**
   * Expand or collapse the node. Expanding a node without children does
   * nothing. Collapsing a node that holds the selection moves it here.
   */
  public void setExpanded(boolean expanding)
  {
    // No change means no hooks and no tree update.
    if (expanded == expanding) return;
    // A node without children stays collapsed, so its flag never reads true.
    if (expanding && !hasChildren()) return;
    expanded = expanding;
    // The hooks run before the rows are rebuilt, so children an expanded() hook adds are in the
    // new rows.
    if (expanding) expanded(); else collapsed();
    model.updateTree();
    BTree tree = model.getTree();
    // If a selected node is hidden inside the collapsed subtree, the whole selection, including
    // nodes outside it, becomes this node alone.
    if (!expanding && tree != null)
    {
      TreeSelection sel = tree.getSelection();
      TreeNode[] nodes = sel.getNodes();
      for (int i=0; i<nodes.length; ++i)
        if (nodes[i].isDescendantOf(this)) { sel.select(this); break; }
    }
  }

  /**
   * Return if the node is shown: every ancestor is expanded.
   */
  public boolean isVisible()
  {
    // Only ancestors count: the node's own flag does not matter, and a root is always visible.
    for (TreeNode n = parent; n != null; n = n.parent)
      if (!n.expanded) return false;
    return true;
  }

  /** Hook called after the node expands. */
  public void expanded() {}

  /** Hook called after the node collapses. */
  public void collapsed() {}

////////////////////////////////////////////////////////////////
// Selection and focus
////////////////////////////////////////////////////////////////

  public boolean isSelected()
  {
    BTree tree = model.getTree();
    // A node whose model is not installed on a tree is never selected.
    return tree != null && tree.getSelection().isSelected(this);
  }

  public boolean hasFocus()
  {
    BTree tree = model.getTree();
    return tree != null && tree.getSelection().getNode() == this;
  }

  /**
   * Get the x where the tree last painted the node's icon and text.
   */
  public double getX() { return x; }

  /**
   * Get the y of the row where the tree last painted the node.
   */
  public double getY() { return y; }

  /**
   * Return if (x, y) falls on the node's icon and text (not its expander).
   */
  public boolean isSelection(double px, double py)
  {
    BTree tree = model.getTree();
    if (tree == null) return false;
    // Bounds are inclusive and use the position of the last paint, so before the first paint they
    // start at 0, 0.
    return px >= x && px <= x + tree.getRenderer().getWidth(this) &&
           py >= y && py <= y + tree.getRowHeight();
  }

  final TreeModel model;
  final TreeNode parent;
  final int depth;
  boolean expanded;
  double x, y;
}
