// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.ui.device).
package com.tridium.ddf.ui.device;

import com.tridium.ddf.ui.DdfMgrUtil;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * DdfDeviceModel adds to the device columns that of the device extensions and those of the
 * device type's included properties.
 */
public class DdfDeviceModel
  extends DeviceModel
{
  public DdfDeviceModel(BDdfDeviceManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] base = super.makeColumns();
    BComponent def = DdfMgrUtil.getDatabaseInstanceDefault(getManager());
    if (!(def instanceof BDevice)) return base;
    MgrColumn[] exts = { new DeviceExtsColumn((BDevice)def) };
    return DdfMgrUtil.append(DdfMgrUtil.append(base, exts), DdfMgrUtil.makeColumns(def, new Property[0]));
  }
}
