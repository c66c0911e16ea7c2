package javax.baja.workbench.celleditor;

import com.tridium.workbench.celltable.BAbstractCellTable;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbEditor;

/**
 * BWbCellEditor is an editor of a value shown in one cell of a cell
 * table row.  A press on it selects its row through the table's cell
 * controller; a popup trigger asks the controller for the cell's popup.
 */
public abstract class BWbCellEditor
  extends BWbEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbCellEditor.class);

  /** The index of the editor's row in its table. */
  public int getRowIndex() { return rowIndex; }

  public void setRowIndex(int rowIndex) { this.rowIndex = rowIndex; }

  public void mousePressed(BMouseEvent e)
  {
    // Outside a cell table there is no cell controller, so a press does nothing.
    if (!(getParent() instanceof BAbstractCellTable)) return;
    BAbstractCellTable table = (BAbstractCellTable)getParent();
    // The row is selected before any popup, so the popup is shown for the row just pressed.
    table.getCellController().cellSelected(this);
    if (e.isPopupTrigger()) table.getCellController().showCellPopup(this, e);
  }

  /**
   * Stays -1 until the table sets the row index.
   */
  private int rowIndex = -1;
}
