package javax.baja.ui.tree;

import java.util.ArrayList;

import javax.baja.ui.event.BWidgetEvent;

/**
 * TreeSelection keeps the selected nodes of a BTree; the node selected
 * last is the focus node.
 */
public class TreeSelection
  extends BTree.TreeSupport
{
  public boolean isSelected(TreeNode node) { return nodes.contains(node); }

  public boolean isEmpty() { return nodes.isEmpty(); }

  /**
   * Get the focus node, or null.
   */
  public TreeNode getNode() { return lead; }

  /**
   * The array is a new copy; changing it does not change the selection.
   */
  public TreeNode[] getNodes() { return (TreeNode[])nodes.toArray(new TreeNode[nodes.size()]); }

  /**
   * Select only the node; null clears the selection.
   */
  public void select(TreeNode node)
  {
    nodes.clear();
    // The lead is set even to null, so select(null) clears the focus as well.
    lead = node;
    if (node != null) nodes.add(node);
    updateTree();
  }

  /**
   * Add the node to the selection.
   */
  public void add(TreeNode node)
  {
    if (node == null) return;
    // No duplicates: adding a selected node again only moves the lead to it.
    if (!nodes.contains(node)) nodes.add(node);
    lead = node;
    updateTree();
  }

  public void deselect(TreeNode node)
  {
    nodes.remove(node);
    // Removing the lead passes it to the most recently added node that is left, or null.
    if (lead == node) lead = nodes.isEmpty() ? null : (TreeNode)nodes.get(nodes.size()-1);
    updateTree();
  }

  void focus(TreeNode node)
  {
    // Unlike select, focus keeps the other selected nodes.
    if (node != null && !nodes.contains(node)) nodes.add(node);
    lead = node;
    updateTree();
  }

  public void deselectAll()
  {
    nodes.clear();
    lead = null;
    updateTree();
  }

  public TreeSubject getSubject()
  {
    // A fresh subject is made on every call, holding the selection as it is now.
    return new TreeSubject(getTree(), getNodes(), lead);
  }

  /**
   * Tell the tree the selection changed.
   */
  public void updateTree()
  {
    BTree tree = getTree();
    if (tree == null) return;
    tree.repaint();
    // Every call fires a modified event, even one that changed nothing.
    tree.fireSelectionModified(new BWidgetEvent(BWidgetEvent.MODIFIED, tree));
  }

  private final ArrayList nodes = new ArrayList();
  private TreeNode lead;
}
