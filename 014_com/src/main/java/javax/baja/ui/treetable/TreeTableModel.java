package javax.baja.ui.treetable;

import java.util.ArrayList;

import javax.baja.gx.BImage;
import javax.baja.ui.table.TableModel;

/**
 * TreeTableModel is a TableModel whose rows are the nodes of a tree:
 * the roots and, under each expanded node, its children, depth first.
 * Each node gives the values of its row.
 */
public abstract class TreeTableModel
  extends TableModel
{
  public abstract int getRootCount();

  public abstract TreeTableNode getRoot(int index);

  public BTreeTable getTreeTable() { return (BTreeTable)getTable(); }

  public int getRowCount() { return getRows().length; }

  public Object getValueAt(int row, int column)
  {
    TreeTableNode n = rowToNode(row);
    // A row out of range gives null instead of throwing.
    return n == null ? null : n.getValueAt(column);
  }

  public Object getSubject(int row)
  {
    TreeTableNode n = rowToNode(row);
    return n == null ? null : n.getSubject();
  }

  public BImage getRowIcon(int row)
  {
    TreeTableNode n = rowToNode(row);
    return n == null ? null : n.getIcon();
  }

  /**
   * Return if nodes of the depth may expand, so their rows leave room for an expander.
   */
  public boolean isDepthExpandable(int depth)
  {
    // By default every depth leaves room for an expander.
    return true;
  }

  /**
   * Get the node of the row, or null.
   */
  public TreeTableNode rowToNode(int row)
  {
    TreeTableNode[] r = getRows();
    return (row >= 0 && row < r.length) ? r[row] : null;
  }

  /**
   * Get the row of the node, or -1 if it is not shown.
   */
  public int nodeToRow(TreeTableNode node)
  {
    TreeTableNode[] r = getRows();
    for (int i=0; i<r.length; ++i) if (r[i] == node) return i;
    return -1;
  }

  TreeTableNode[] getRows()
  {
    // The rows are cached until updateTable or updateTreeTable clears them.
    if (rows == null)
    {
      ArrayList acc = new ArrayList();
      int n = getRootCount();
      for (int i=0; i<n; ++i) addVisible(acc, getRoot(i));
      rows = (TreeTableNode[])acc.toArray(new TreeTableNode[acc.size()]);
    }
    return rows;
  }

  private static void addVisible(ArrayList acc, TreeTableNode node)
  {
    if (node == null) return;
    // index is the node's row when the rows were last built; it goes stale when the rows change
    // until they are rebuilt.
    node.index = acc.size();
    acc.add(node);
    if (!node.isExpanded()) return;
    int n = node.getChildCount();
    for (int i=0; i<n; ++i) addVisible(acc, node.getChild(i));
  }

  /**
   * A node expanded or collapsed: recompute the rows and update the table.
   * A collapse drops the selection of rows that are no longer shown.
   */
  public void updateTreeTable(boolean expanding)
  {
    rows = null;
    // Every row is deselected, not only hidden ones, because the rows after a collapsed node shift
    // up and old row numbers would point at other nodes.
    if (!expanding && getTable() != null) getTable().getSelection().deselectAll();
    updateTable();
  }

  /**
   * The nodes changed: recompute the rows and update the table.
   */
  public void updateTable()
  {
    rows = null;
    // The cache is cleared before the table is told, so it reads the new row count.
    super.updateTable();
  }

  private TreeTableNode[] rows;
}
