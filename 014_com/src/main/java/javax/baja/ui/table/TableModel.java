package javax.baja.ui.table;

import javax.baja.collection.BITable;
import javax.baja.data.BIDataValue;
import javax.baja.gx.BImage;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;

import com.tridium.data.BDataTable;

/**
 * TableModel supplies the rows and columns of a BTable.
 */
public abstract class TableModel
  extends BTable.TableSupport
{
////////////////////////////////////////////////////////////////
// Data
////////////////////////////////////////////////////////////////

  public abstract int getRowCount();

  public abstract int getColumnCount();

  public abstract String getColumnName(int column);

  public abstract Object getValueAt(int row, int column);

  /**
   * Get the object the row stands for, used as the subject of
   * commands on the selection. By default the value of column 0.
   */
  public Object getSubject(int row)
  {
    // Models whose column 0 does not identify the row should override this.
    return getValueAt(row, 0);
  }

  /**
   * Get the icon shown at the start of the row, or null.
   */
  public BImage getRowIcon(int row)
  {
    return null;
  }

  /**
   * Get all the values of the row.
   */
  public Object[] getRowValues(int row)
  {
    int n = getColumnCount();
    Object[] values = new Object[n];
    for (int i=0; i<n; ++i) values[i] = getValueAt(row, i);
    return values;
  }

  /**
   * Get the cell as a BObject for export: the value itself if it is one, else its text.
   */
  public BObject export(int row, int column)
  {
    Object v = getValueAt(row, column);
    if (v instanceof BObject) return (BObject)v;
    // A null cell exports as an empty string, so every cell gives a BObject.
    return BString.make(v == null ? "" : String.valueOf(v));
  }

  /**
   * Get the table as the table exporters read it: a column for each column of this model, named
   * as it is, and a row for each row, of the cells as export(row, column) gives them.
   */
  public BITable export()
  {
    BDataTable t = new BDataTable();
    int columns = getColumnCount(), rows = getRowCount();
    for (int c=0; c<columns; ++c)
      t.addColumn(SlotPath.escape(getColumnName(c)), getColumnName(c), BIDataValue.TYPE, 0, BFacets.NULL);
    // Every column must be added before startRows. Each row's cells are then set between startRow
    // and endRow.
    t.startRows();
    for (int r=0; r<rows; ++r)
    {
      t.startRow();
      // Cells are placed by position, so this loop must cover exactly the columns added above, in
      // the same order.
      for (int c=0; c<columns; ++c) t.set(export(r, c).toDataValue(), BFacets.NULL);
      t.endRow();
    }
    t.endRows();
    return t;
  }

  public BHalign getColumnAlignment(int column)
  {
    return BHalign.left;
  }

////////////////////////////////////////////////////////////////
// Sorting
////////////////////////////////////////////////////////////////

  /**
   * Return if the table may sort by the column.
   */
  public boolean isColumnSortable(int column)
  {
    return true;
  }

  /**
   * Reorder the rows by the values of the column. This model holds no
   * rows of its own, so it leaves them as they are; models that hold
   * their rows (DefaultTableModel) reorder them.
   */
  public void sortByColumn(int column, boolean ascending)
  {
  }

  /**
   * Compare two cell values for sorting: nulls first, numbers by value,
   * mutually comparable values by compareTo, everything else by text
   * ignoring case.
   */
  public static int compareValues(Object a, Object b)
  {
    // The same reference, including both null, compares equal.
    if (a == b) return 0;
    if (a == null) return -1;
    if (b == null) return 1;
    if (a instanceof Number && b instanceof Number)
      return Double.compare(((Number)a).doubleValue(), ((Number)b).doubleValue());
    // compareTo is used only between values of one class, because it commonly throws on another
    // class. Strings skip it so that they fall through to the case-insensitive comparison.
    if (a instanceof Comparable && a.getClass() == b.getClass() && !(a instanceof String))
    {
      // A compareTo that throws falls back to comparing the text.
      try { return ((Comparable)a).compareTo(b); }
      catch (RuntimeException e) {}
    }
    String sa = String.valueOf(a), sb = String.valueOf(b);
    int c = sa.compareToIgnoreCase(sb);
    // Text that is equal ignoring case is then ordered case-sensitively, so "A" sorts before "a"
    // and the order stays stable.
    return c != 0 ? c : sa.compareTo(sb);
  }

  /**
   * Get the model this one wraps, or null if it wraps none.
   */
  protected TableModel getWrappedModel()
  {
    return null;
  }

////////////////////////////////////////////////////////////////
// Update
////////////////////////////////////////////////////////////////

  /**
   * Tell the table that the rows changed: it lays out, paints and fires tableModified.
   */
  /**
   * Tell the table the rows changed; with changeSort the table sorts
   * them again by its sort column.
   */
  public void updateTable(boolean changeSort)
  {
    BTable table = getTable();
    // Sorts only when the table has a sort column (index 0 or more) that is still sortable. The
    // relayout below runs either way.
    if (changeSort && table != null && table.getSortColumn() >= 0 && isColumnSortable(table.getSortColumn()))
      sortByColumn(table.getSortColumn(), table.isSortAscending());
    updateTable();
  }

  /**
   * The names of the columns.
   */
  public String[] getColumnNames()
  {
    int n = getColumnCount();
    String[] names = new String[n];
    for (int i=0; i<n; ++i) names[i] = getColumnName(i);
    return names;
  }

  /**
   * The values of one column, one per row.
   */
  public Object[] getColumnValues(int column)
  {
    int n = getRowCount();
    Object[] v = new Object[n];
    for (int i=0; i<n; ++i) v[i] = getValueAt(i, column);
    return v;
  }

  public void updateTable()
  {
    BTable table = getTable();
    // A model that is not attached to a table has nothing to update.
    if (table == null) return;
    table.relayout();
    table.repaint();
    // Fired after the relayout and repaint, so listeners see the table already updated.
    table.fireTableModified(new BWidgetEvent(BWidgetEvent.MODIFIED, table));
  }
}
