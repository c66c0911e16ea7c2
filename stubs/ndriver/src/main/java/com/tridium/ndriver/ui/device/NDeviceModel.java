// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui.device;

import com.tridium.ndriver.ui.NMgrUtil;

import javax.baja.driver.BDevice;
import javax.baja.driver.ui.device.DeviceExtsColumn;
import javax.baja.driver.ui.device.DeviceModel;
import javax.baja.sys.BComponent;
import javax.baja.workbench.mgr.MgrColumn;

/**
 * NDeviceModel adds to the device columns those of the device extensions and of the device
 * type's included properties.
 */
public class NDeviceModel
  extends DeviceModel
{
  public NDeviceModel(BNDeviceManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns()
  {
    MgrColumn[] base = super.makeColumns();
    BComponent def = NMgrUtil.getDatabaseInstanceDefault(getManager());
    if (!(def instanceof BDevice)) return base;
    MgrColumn[] own = NMgrUtil.makeColumns(def);
    MgrColumn[] all = new MgrColumn[base.length + 1 + own.length];
    System.arraycopy(base, 0, all, 0, base.length);
    all[base.length] = new DeviceExtsColumn((BDevice)def);
    System.arraycopy(own, 0, all, base.length + 1, own.length);
    return all;
  }
}
