package javax.baja.ui.tree;

import java.util.ArrayList;

/**
 * TreeModel supplies the root nodes of a BTree. The rows of the tree
 * are the roots and, under each expanded node, its children, depth first.
 */
public abstract class TreeModel
{
  public TreeModel()
  {
  }

  public abstract int getRootCount();

  public abstract TreeNode getRoot(int index);

  /**
   * Get the tree the model is installed on, or null.
   */
  public BTree getTree() { return tree; }

  /**
   * Get the nodes shown, in row order.
   */
  public TreeNode[] getVisibleNodes()
  {
    // The rows are cached until updateTree clears them, so any change to roots, children or
    // expansion must call updateTree or the rows go stale.
    if (rows == null)
    {
      ArrayList acc = new ArrayList();
      int n = getRootCount();
      for (int i=0; i<n; ++i) addVisible(acc, getRoot(i));
      rows = (TreeNode[])acc.toArray(new TreeNode[acc.size()]);
    }
    return rows;
  }

  private static void addVisible(ArrayList acc, TreeNode node)
  {
    // A null root or child adds no row.
    if (node == null) return;
    acc.add(node);
    // A collapsed node hides its whole subtree, whatever the expanded flags below it say.
    if (!node.isExpanded()) return;
    int n = node.getChildCount();
    for (int i=0; i<n; ++i) addVisible(acc, node.getChild(i));
  }

  public int getRowCount() { return getVisibleNodes().length; }

  /**
   * Get the node of the row, or null.
   */
  public TreeNode rowToNode(int row)
  {
    TreeNode[] r = getVisibleNodes();
    return (row >= 0 && row < r.length) ? r[row] : null;
  }

  /**
   * Get the row of the node, or -1 if it is not shown.
   */
  public int nodeToRow(TreeNode node)
  {
    TreeNode[] r = getVisibleNodes();
    // Nodes are matched by identity, not equals.
    for (int i=0; i<r.length; ++i) if (r[i] == node) return i;
    return -1;
  }

  /**
   * Tell the tree the nodes or their expansion changed.
   */
  public void updateTree()
  {
    // The cache is cleared before relayout so the layout sees the new rows.
    rows = null;
    if (tree != null)
    {
      tree.relayout();
      tree.repaint();
    }
  }

  BTree tree;
  private TreeNode[] rows;
}
