// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.ui.device).
package com.tridium.ddf.ui.device;

import com.tridium.ddf.ui.DdfLearn;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;

/**
 * DdfDeviceController runs the discovery of the network shown when Discover is pressed.
 */
public class DdfDeviceController
  extends DeviceController
{
  public DdfDeviceController(BDeviceManager manager)
  {
    super(manager);
  }

  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    super.doDiscover(cx);
    if (getManager().getLearn() instanceof DdfLearn) ((DdfLearn)getManager().getLearn()).discover();
    return null;
  }
}
