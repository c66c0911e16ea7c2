package javax.baja.ui.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * DefaultTableModel holds its column names and rows in memory. Sorting
 * reorders the rows, stably, by the values of a column.
 */
public class DefaultTableModel
  extends TableModel
{
  /**
   * With no column names, the model has no columns until setColumnNames is called.
   */
  public DefaultTableModel()
  {
    this(new String[0]);
  }

  public DefaultTableModel(String[] columnNames)
  {
    this.columns = columnNames.clone();
  }

  public DefaultTableModel(String[] columnNames, Object[][] rows)
  {
    this(columnNames);
    // Each row array is copied, so later changes to the caller's arrays do not alter the model.
    for (int i=0; i<rows.length; ++i) this.rows.add(rows[i].clone());
  }

  public int getRowCount() { return rows.size(); }

  public int getColumnCount() { return columns.length; }

  public String getColumnName(int column) { return columns[column]; }

  public Object getValueAt(int row, int column)
  {
    Object[] r = (Object[])rows.get(row);
    // A row shorter than the column count, for example after setColumnNames added columns, reads
    // as null in the missing cells.
    return column < r.length ? r[column] : null;
  }

  public void setValueAt(int row, int column, Object value)
  {
    Object[] r = (Object[])rows.get(row);
    // A short row is replaced by a new array as wide as the column count before the write.
    if (column >= r.length)
    {
      Object[] t = new Object[columns.length];
      System.arraycopy(r, 0, t, 0, r.length);
      rows.set(row, r = t);
    }
    r[column] = value;
    updateTable();
  }

  public void setColumnNames(String[] columnNames)
  {
    columns = columnNames.clone();
    updateTable();
  }

  public void addRow(Object[] values)
  {
    rows.add(values.clone());
    updateTable();
  }

  /**
   * Add a row shown with the icon at its start.
   */
  public void addRow(javax.baja.gx.BImage icon, Object[] values)
  {
    Object[] r = values.clone();
    rows.add(r);
    // Icons are keyed by the identity of the stored row array, so an icon follows its row through
    // sorts and inserts.
    if (icon != null) icons.put(r, icon);
    updateTable();
  }

  public javax.baja.gx.BImage getRowIcon(int row)
  {
    return (javax.baja.gx.BImage)icons.get(rows.get(row));
  }

  public void insertRow(int index, Object[] values)
  {
    rows.add(index, values.clone());
    updateTable();
  }

  public void removeRow(int index)
  {
    // The removed row array is also the key of its icon, so the icon is dropped with the row.
    icons.remove(rows.remove(index));
    updateTable();
  }

  public void removeAllRows()
  {
    rows.clear();
    icons.clear();
    updateTable();
  }

  public Object[] getRowValues(int row)
  {
    return ((Object[])rows.get(row)).clone();
  }

  public void sortByColumn(final int column, final boolean ascending)
  {
    // An index out of range, such as -1, leaves the order as it is.
    if (column < 0 || column >= columns.length) return;
    Collections.sort(rows, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        Object[] ra = (Object[])a, rb = (Object[])b;
        Object va = column < ra.length ? ra[column] : null;
        Object vb = column < rb.length ? rb[column] : null;
        int c = compareValues(va, vb);
        return ascending ? c : -c;
      }
    });
    updateTable();
  }

  private String[] columns;
  private final ArrayList rows = new ArrayList();
  private final java.util.IdentityHashMap icons = new java.util.IdentityHashMap();
}
