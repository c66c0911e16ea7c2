package javax.baja.ui.table;

import javax.baja.gx.BImage;
import javax.baja.sys.BObject;
import javax.baja.ui.enums.BHalign;

/**
 * WrapperTableModel passes every call on to the model it wraps, so a
 * subclass changes only what it overrides.
 */
public class WrapperTableModel
  extends TableModel
{
  public WrapperTableModel(TableModel root)
  {
    // A null root fails here rather than on the first delegated call.
    if (root == null) throw new NullPointerException("null root");
    this.root = root;
  }

  /**
   * Get the wrapped model.
   */
  public TableModel getRootModel() { return root; }

  /**
   * Lets TableModel code reach the model underneath.
   */
  protected TableModel getWrappedModel() { return root; }

  /**
   * Data calls pass straight through. Methods not overridden here, such as updateTable, act on
   * this wrapper's own table.
   */
  public int getRowCount() { return root.getRowCount(); }
  public int getColumnCount() { return root.getColumnCount(); }
  public String getColumnName(int column) { return root.getColumnName(column); }
  public Object getValueAt(int row, int column) { return root.getValueAt(row, column); }
  public Object getSubject(int row) { return root.getSubject(row); }
  public BImage getRowIcon(int row) { return root.getRowIcon(row); }
  public Object[] getRowValues(int row) { return root.getRowValues(row); }
  public BObject export(int row, int column) { return root.export(row, column); }
  public BHalign getColumnAlignment(int column) { return root.getColumnAlignment(column); }
  public boolean isColumnSortable(int column) { return root.isColumnSortable(column); }
  /**
   * The root holds the rows and their order, so sorting goes to it.
   */
  public void sortByColumn(int column, boolean ascending) { root.sortByColumn(column, ascending); }

  protected final TableModel root;
}
