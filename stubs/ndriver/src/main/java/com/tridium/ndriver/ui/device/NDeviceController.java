// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.ui.device;

import com.tridium.ndriver.ui.NLearn;

import javax.baja.driver.ui.device.BDeviceManager;
import javax.baja.driver.ui.device.DeviceController;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;

/**
 * NDeviceController runs the discovery of the host shown when Discover is pressed.
 */
public class NDeviceController
  extends DeviceController
{
  public NDeviceController(BDeviceManager manager)
  {
    super(manager);
  }

  public CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    super.doDiscover(cx);
    if (getManager().getLearn() instanceof NLearn) ((NLearn)getManager().getLearn()).discover();
    return null;
  }
}
