/*
 * Handles a cell editor's selection by clearing the table's selection, selecting the editor's row
 * and repainting; the popup hook does nothing.
 */
package com.tridium.workbench.celltable;

import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.table.BTable;
import javax.baja.workbench.celleditor.BWbCellEditor;

public class CellController extends BTable.TableSupport
{
  public void showCellPopup(BWbCellEditor editor, BMouseEvent e) {}

  public void cellSelected(BWbCellEditor editor)
  {
    BTable table = getTable();
    table.getSelection().deselectAll();
    table.getSelection().select(editor.getRowIndex());
    table.repaint();
  }
}
