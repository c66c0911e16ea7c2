package com.tridium.eas.ui.widgets;

import javax.swing.table.TableModel;

/**
 * Table model whose rows are mapped between view and model
 * through a {@link RowModel}.
 */

public interface RowMappedTableModel extends TableModel
{
  public abstract RowModel getRowModel();
  public abstract void setRowModel(RowModel rm);
  /**
   * Takes a model row index rather than a view row index.
   */
  public abstract Object getModelValueAt(int rowIndex, int columnIndex);
}
