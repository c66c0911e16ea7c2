/*
 * Lets a Swing table model reorder its rows on screen without changing the underlying data.
 * getValueAt passes each view row through the current RowModel and then asks the subclass's
 * getModelValueAt for the value at the resulting model row. The mapping starts as an identity map.
 * Replacing or resetting it tells listeners that every row has changed.
 */
package com.tridium.eas.ui.widgets;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractRowMappedTableModel extends AbstractTableModel implements RowMappedTableModel {
  private RowModel rowModel = new IdentityRowModel();

  public void resetSorting() {
    rowModel = new IdentityRowModel();
    // The guard skips the event on an empty table, where getRowCount() - 1 would give the range 0
    // to -1.
    if (getRowCount() > 0) {
      fireTableRowsUpdated(0, getRowCount() - 1);
    }
  }

  public RowModel getRowModel() { return rowModel; }

  public void setRowModel(RowModel rowModel) {
    if (this.rowModel instanceof TableModelListener) removeTableModelListener((TableModelListener) this.rowModel);
    this.rowModel = rowModel;
    if (getRowCount() > 0) {
      fireTableRowsUpdated(0, getRowCount() - 1);
    }
  }

  public int convertRowIndexToModel(int rowIndex) {
    // A null row model, which setRowModel accepts, behaves like the identity mapping.
    if (rowModel == null) return rowIndex;
    return rowModel.convertRowIndexToModel(rowIndex);
  }

  public int convertRowIndexToView(int rowIndex) {
    if (rowModel == null) return rowIndex;
    return rowModel.convertRowIndexToView(rowIndex);
  }

  /**
   * This method is final so that every cell read goes through the row mapping; subclasses supply
   * values by model row only.
   */
  public final Object getValueAt(int row, int modelColumn) {
    return getModelValueAt(convertRowIndexToModel(row), modelColumn);
  }

  private class IdentityRowModel implements RowModel {
    public int convertRowIndexToModel(int rowIndex) { return rowIndex; }

    public int convertRowIndexToView(int rowIndex) { return rowIndex; }
  }
}
