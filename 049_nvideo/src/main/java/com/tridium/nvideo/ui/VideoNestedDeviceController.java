/*
 * Routes double-clicks in the video device table: a cell in a VideoNestedDeviceExtsColumn goes to
 * that column's own handler, and every other column keeps the inherited device-controller
 * behaviour.
 */
package com.tridium.nvideo.ui;

import com.tridium.ndriver.ui.device.NDeviceController;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;

public class VideoNestedDeviceController
  extends NDeviceController
{
  public VideoNestedDeviceController(BDeviceManager mgr)
  {
    super(mgr);
  }

  public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
  {
    MgrColumn column = table.columnIndexToMgrColumn(col);

    // The inherited handler is not called for this column.
    if(column instanceof VideoNestedDeviceExtsColumn)
      ((VideoNestedDeviceExtsColumn) column).videoCellDoubleClicked(table, event, row, col);
    else
      super.cellDoubleClicked(table, event, row, col);
  }
}
