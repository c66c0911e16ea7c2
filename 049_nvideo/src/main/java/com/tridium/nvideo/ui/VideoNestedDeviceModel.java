/*
 * Builds the device manager's columns as the parent model does, then swaps any DeviceExtsColumn
 * for a VideoNestedDeviceExtsColumn. The icons in that column come from the manager's default
 * database instance, not from each row's device.
 */
package com.tridium.nvideo.ui;

import com.tridium.ndriver.ui.NMgrUtil;
import com.tridium.ndriver.ui.device.BNDeviceManager;
import com.tridium.ndriver.ui.device.NDeviceModel;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrColumn;

/**
 *  VideoNestedDeviceModel is a device model that replaces the device exts
 *  column with a VideoNestedDeviceExtsColumn.
 *
 */
public class VideoNestedDeviceModel
  extends NDeviceModel
{
  public VideoNestedDeviceModel(BNDeviceManager mgr)
  {
    super(mgr);
    this.mgr = mgr;
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] columns = super.makeColumns();

    for(int i = 0; i < columns.length; i++)
    {
      if(columns[i] instanceof DeviceExtsColumn)
      {
        // The cast below expects the manager's default instance to be a BDevice.
        BComponent defaultInstance = NMgrUtil.getDatabaseInstanceDefault(mgr);
        columns[i] = new VideoNestedDeviceExtsColumn((BDevice) defaultInstance);
      }
    }
    return columns;
  }
  BNDeviceManager mgr;
}
