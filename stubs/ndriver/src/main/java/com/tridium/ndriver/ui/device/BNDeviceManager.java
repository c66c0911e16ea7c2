// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui.device;

import com.tridium.ndriver.discover.BINDiscoveryHost;
import com.tridium.ndriver.ui.NLearn;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BNDeviceManager is the device manager of the network driver framework: the columns of its
 * devices' included properties, and, on a discovery host, Discover and Add of what it finds.
 */
public class BNDeviceManager
  extends BDeviceManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDeviceManager.class);

  protected MgrModel makeModel() { return new NDeviceModel(this); }
  protected MgrController makeController() { return new NDeviceController(this); }
  protected MgrLearn makeLearn() { return getTarget() instanceof BINDiscoveryHost ? new NLearn(this) : null; }
}
