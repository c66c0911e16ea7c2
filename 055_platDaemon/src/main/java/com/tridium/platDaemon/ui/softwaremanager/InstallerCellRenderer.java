package com.tridium.platDaemon.ui.softwaremanager;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.ui.table.TableCellRenderer;

/**
 * InstallerCellRenderer draws the rows of an installer table: a part that the install changes,
 * or of which a later version is available, in a colour of its own.
 */
public class InstallerCellRenderer
  extends TableCellRenderer
{
  public BBrush getForeground(Cell cell)
  {
    if (getTable() != null && getTable().getModel() instanceof InstallerTableModel)
    {
      InstallerTableModel m = (InstallerTableModel)getTable().getModel();
      // Guards against rows that disappeared while the table repaints.
      if (cell.row < m.getRowCount())
      {
        // A part the scenario changes takes this colour even when a later version is also
        // available.
        if (m.getRow(cell.row).isSelected()) return CHANGED;
        if (m.getStatusAt(cell.row) == InstallerTableModel.STATUS_EARLIER) return LATER;
      }
    }
    return super.getForeground(cell);
  }

  /**
   * Dark green (0, 96, 0) for parts the install changes, and blue (0, 0, 192) for parts with a
   * later version available.
   */
  static final BBrush CHANGED = BBrush.makeSolid(BColor.make(0, 96, 0));
  static final BBrush LATER = BBrush.makeSolid(BColor.make(0, 0, 192));
}
