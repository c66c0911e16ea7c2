/*
 * Abstract source of table data, addressed by group, row and column. Subclasses supply the column
 * count, column names, per-group row counts and cell values. The defaults describe a single group
 * with no visible group header, left-aligned columns and no row icons.
 */
package javax.baja.hx.table;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.ui.enums.BHalign;

/**
 * TableModel models data for a Table.
 */
public abstract class TableModel
{

  public abstract int getColumnCount();

  public abstract String getColumnName(int col, HxOp op);

  public BHalign getColumnAlignment(int col)
  {
    return BHalign.left;
  }

  public boolean getGroupHeaderVisible()
  {
    return false;
  }

  public int getGroupCount()
  {
    return 1;
  }

  public String getGroupName(int group, HxOp op)
  {
    return "";
  }

  /**
   * Totals the rows of all groups, for example groups of 2 and 5 rows give 7. getGroupCount is
   * called again on every loop pass.
   */
  public int getRowCount()
  {
    int sum = 0;
    for (int i=0; i<getGroupCount(); ++i)
      sum += getRowCount(i);
    return sum;
  }

  public abstract int getRowCount(int group);

  public abstract Object getValueAt(int group, int row, int col, HxOp op);

  public BImage getRowIcon(int group, int row)
  {
    return null;
  }

}
