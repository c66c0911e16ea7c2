package com.tridium.ddfVideo.ui;

import com.tridium.ddf.ui.device.DdfDeviceController;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * DdfVideoNestedDeviceController.
 * Implements double-click events for the icons in the device extensions column.
 */
public class DdfVideoNestedDeviceController
  extends DdfDeviceController
{
  /**
   * Constructor
   */
  public DdfVideoNestedDeviceController( BDeviceManager manager )
  {
    super( manager );
  }

  /**
   * Cell was double clicked.  Handle device extensions column double-clicks.
   */
  @Override
  public void cellDoubleClicked( BMgrTable table, BMouseEvent event, int row, int column )
  {
    MgrColumn col = table.columnIndexToMgrColumn( column );
    // Double-clicks on the video extensions column are sent to that column's icon handler and do
    // not reach the default handling.
    if( col instanceof VideoNestedDeviceExtsColumn )
    {
      VideoNestedDeviceExtsColumn vcol = (VideoNestedDeviceExtsColumn)col;
      vcol.videoCellDoubleClicked( table, event, row, column );
      return;
    }

    // Every other column keeps the inherited double-click behaviour.
    super.cellDoubleClicked( table, event, row, column );
  }
}
