package javax.baja.ui.table;

import java.util.BitSet;

import javax.baja.sys.BObject;
import javax.baja.ui.enums.BHalign;

/**
 * DynamicTableModel wraps a model and lets the user hide and show its
 * columns. Column indexes given to it are those shown; toRootColumnIndex
 * maps them to the wrapped model's.
 */
public class DynamicTableModel
  extends WrapperTableModel
{
  public DynamicTableModel(TableModel root)
  {
    super(root);
  }

  public DynamicTableModel(TableModel root, int[] shownColumns)
  {
    super(root);
    // Every root column starts hidden and only the listed ones are cleared. At least bit 0 is set,
    // so column 0 is hidden even when the root has no columns.
    hidden.set(0, Math.max(1, root.getColumnCount()));
    for (int i=0; i<shownColumns.length; ++i) hidden.clear(shownColumns[i]);
  }

  public int getColumnCount()
  {
    int n = root.getColumnCount(), count = 0;
    // This is counted again on every call, so it costs one pass over the root columns.
    for (int i=0; i<n; ++i) if (showColumn(i)) count++;
    return count;
  }

  public String getColumnName(int col) { return root.getColumnName(toRootColumnIndex(col)); }
  public Object getValueAt(int row, int col) { return root.getValueAt(row, toRootColumnIndex(col)); }
  public BObject export(int row, int col) { return root.export(row, toRootColumnIndex(col)); }
  public BHalign getColumnAlignment(int col) { return root.getColumnAlignment(toRootColumnIndex(col)); }
  public boolean isColumnSortable(int col) { return root.isColumnSortable(toRootColumnIndex(col)); }
  public void sortByColumn(int col, boolean ascending) { root.sortByColumn(toRootColumnIndex(col), ascending); }

  public Object[] getRowValues(int row)
  {
    int n = getColumnCount();
    Object[] values = new Object[n];
    for (int i=0; i<n; ++i) values[i] = getValueAt(row, i);
    return values;
  }

  public int getRootColumnCount() { return root.getColumnCount(); }

  public String getRootColumnName(int column) { return root.getColumnName(column); }

  /**
   * Map a shown column index to the wrapped model's; -1 stays -1.
   */
  public int toRootColumnIndex(int col)
  {
    // A negative index, such as the -1 that clears the sort, passes through unchanged.
    if (col < 0) return col;
    int n = root.getColumnCount();
    for (int i=0, shown=0; i<n; ++i)
    {
      if (!showColumn(i)) continue;
      // With root columns 0 to 3 and column 1 hidden, shown column 1 maps to root column 2.
      if (shown++ == col) return i;
    }
    // A shown index past the last shown column maps to -1.
    return -1;
  }

  /**
   * Map a column index of the wrapped model to the shown one, or -1 if it is hidden.
   */
  public int fromRootColumnIndex(int rootCol)
  {
    if (rootCol < 0 || !showColumn(rootCol)) return -1;
    int shown = 0;
    // This counts the shown columns before rootCol. With column 1 hidden, root column 3 is shown
    // column 2.
    for (int i=0; i<rootCol; ++i) if (showColumn(i)) shown++;
    return shown;
  }

  /**
   * Return if the wrapped model's column is shown.
   */
  public boolean showColumn(int rootCol) { return !hidden.get(rootCol); }

  /**
   * The wrapped model's columns changed: lay the table out again.
   */
  public void columnsModified()
  {
    BTable table = getTable();
    if (table != null) table.sizeColumnsToFit();
    updateTable();
  }

  /**
   * Show or hide a column of the wrapped model; a column that is not showable stays shown.
   */
  public void setShowColumn(int rootCol, boolean show)
  {
    // A column that is not showable cannot be hidden or shown from here.
    if (!isColumnShowable(rootCol)) return;
    if (showColumn(rootCol) == show) return;
    if (show) hidden.clear(rootCol); else hidden.set(rootCol);
    BTable table = getTable();
    if (table != null)
    {
      // Shown indexes shift when a column is hidden or shown, so a kept sort column could name
      // another column. The sort is cleared instead.
      table.sortByColumn(-1, true);
      table.sizeColumnsToFit();
      updateTable();
    }
  }

  /**
   * Bits in fixed start clear, so every column is showable until setColumnShowable turns one off.
   */
  public boolean isColumnShowable(int rootCol) { return !fixed.get(rootCol); }

  public void setColumnShowable(int rootCol, boolean on) { if (on) fixed.clear(rootCol); else fixed.set(rootCol); }

  private final BitSet hidden = new BitSet();
  private final BitSet fixed = new BitSet();
}
