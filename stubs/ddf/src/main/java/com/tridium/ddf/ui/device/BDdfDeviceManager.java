// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.ui.device).
package com.tridium.ddf.ui.device;

import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.ui.DdfLearn;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrModel;

/**
 * BDdfDeviceManager is the device manager of developer driver networks: the device columns with
 * those of the devices' included properties; Discover finds devices as the network's discovery
 * preferences say, and Add makes them.
 */
public class BDdfDeviceManager
  extends BDeviceManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfDeviceManager.class);

  protected MgrModel makeModel() { return new DdfDeviceModel(this); }

  protected MgrController makeController() { return new DdfDeviceController(this); }

  protected MgrLearn makeLearn() { return getTarget() instanceof BIDdfDiscoveryHost ? new DdfLearn(this) : null; }
}
