package com.tridium.eas.ui.widgets;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EasTablePopupMouseListener
  extends MouseAdapter
{
  private final EasTable table;

  EasTablePopupMouseListener(EasTable table)
  {
    this.table = table;
  }

  public void mousePressed(MouseEvent event)
  {
    // A disabled table ignores presses entirely, so its selection does not change.
    if (!table.isEnabled()) return;
    int modifiers = event.getModifiers();
    // A right press selects the row under the pointer before the popup opens on release; with Ctrl
    // it adds to the selection instead of replacing it.
    boolean right = (modifiers & InputEvent.BUTTON3_MASK) != 0;
    boolean ctrl = event.isControlDown();
    int row = table.rowAtPoint(event.getPoint());
    // Presses below the last row leave the selection untouched.
    if (row < 0) return;
    if (right)
    {
      if (ctrl) table.addRowSelectionInterval(row, row); else
        table.setRowSelectionInterval(row, row);
    }
  }

  public void mouseReleased(MouseEvent event)
  {
    // Without a popup handler no popup opens, but right presses still select rows.
    if (table.popupHandler == null) return;
    // The popup is decided by the button-3 bit on release.
    boolean popup = ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0);
    if (!popup) return;
    // The row may be -1 when released outside any row; openPopup receives it as is.
    int row = table.rowAtPoint(event.getPoint());
    // A disabled table gets no popup, even though the row has been looked up.
    if (table.isEnabled()) table.popupHandler.openPopup(table, row, event.getX(), event.getY());
  }
}
