package com.tridium.eas.ui.widgets;

/**
 * Maintains a mapping between visible and model indices of a
 * table's rows.
 */

public interface RowModel
{
  /**
   * Converts between view rows, as shown, and model rows, as stored.
   */
  public abstract int convertRowIndexToModel(int viewRowIndex);
  public abstract int convertRowIndexToView(int modelRowIndex);
}
