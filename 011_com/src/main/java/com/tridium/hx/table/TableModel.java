/*
 * Abstract data source read by Table and TableRenderer. Subclasses supply the column count, column
 * names, row counts per group and cell values. The defaults describe one group with a hidden group
 * header, left-aligned columns and no row icons.
 */
package com.tridium.hx.table;

import javax.baja.gx.BImage;
import javax.baja.hx.HxOp;
import javax.baja.ui.enums.BHalign;

public abstract class TableModel
{

//////////////////////////////////////////////////////////////////////////
// Public
//////////////////////////////////////////////////////////////////////////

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
   * Sums the per-group counts over every group, so groups of 2 and 3 rows give 5; with the default
   * single group it equals getRowCount(0).
   */
  public int getRowCount()
  {
    int count = 0;
    for (int g=0; g<getGroupCount(); ++g)
      count += getRowCount(g);
    return count;
  }

  public abstract int getRowCount(int group);

  public abstract Object getValueAt(int group, int row, int col, HxOp op);

  public BImage getRowIcon(int group, int row)
  {
    return null;
  }
}
