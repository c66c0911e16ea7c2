package javax.baja.ui.treetable;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.table.TableModel;

/**
 * WrapperTreeTableModel passes every call on to the tree table model it
 * wraps, so a subclass changes only what it overrides.
 */
public class WrapperTreeTableModel
  extends TreeTableModel
{
  public WrapperTreeTableModel(TreeTableModel root)
  {
    // A null model is refused here so every delegating call has a target.
    if (root == null) throw new NullPointerException("null root");
    this.root = root;
  }

  public TreeTableModel getRootModel() { return root; }

  protected TableModel getWrappedModel() { return root; }

  public int getRootCount() { return root.getRootCount(); }
  public TreeTableNode getRoot(int index) { return root.getRoot(index); }
  /**
   * Rows and values come from the wrapped model's own cache, not from this model's.
   */
  public int getRowCount() { return root.getRowCount(); }
  public int getColumnCount() { return root.getColumnCount(); }
  public String getColumnName(int column) { return root.getColumnName(column); }
  public Object getValueAt(int row, int column) { return root.getValueAt(row, column); }
  public Object getSubject(int row) { return root.getSubject(row); }
  public BImage getRowIcon(int row) { return root.getRowIcon(row); }
  public BObject export(int row, int column) { return root.export(row, column); }
  public BHalign getColumnAlignment(int column) { return root.getColumnAlignment(column); }
  public boolean isColumnSortable(int column) { return root.isColumnSortable(column); }
  public void sortByColumn(int column, boolean ascending) { root.sortByColumn(column, ascending); }
  public boolean isDepthExpandable(int depth) { return root.isDepthExpandable(depth); }
  public TreeTableNode rowToNode(int row) { return root.rowToNode(row); }
  public int nodeToRow(TreeTableNode node) { return root.nodeToRow(node); }
  /**
   * Expansion updates clear the wrapped model's rows and update the table that model reports.
   */
  public void updateTreeTable(boolean expanding) { root.updateTreeTable(expanding); }

  /**
   * Subclasses can reach the wrapped model but cannot replace it.
   */
  protected final TreeTableModel root;
}
