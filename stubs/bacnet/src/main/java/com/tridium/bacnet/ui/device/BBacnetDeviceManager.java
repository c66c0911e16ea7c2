// Stands in for a part this project does not ship (com.tridium.bacnet.ui.device).
package com.tridium.bacnet.ui.device;

import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;

/**
 * BBacnetDeviceManager is the device manager of a BACnet network or device folder: its
 * devices, the device commands, the jobs of the network.
 */
public class BBacnetDeviceManager
  extends BDeviceManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetDeviceManager.class);

  protected MgrController makeController() { return new BacnetDeviceController(this); }

  protected MgrLearn makeLearn() { return new BacnetDeviceLearn(this); }

  /** The network of the manager's component. */
  public BBacnetNetwork getNetwork()
  {
    BComplex c = getTarget();
    while (c != null && !(c instanceof BBacnetNetwork)) c = c.getParent();
    return (BBacnetNetwork)c;
  }
}
