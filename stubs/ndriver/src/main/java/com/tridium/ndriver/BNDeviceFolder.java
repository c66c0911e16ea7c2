// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNDeviceFolder is a folder of devices of a network of the network driver framework.
 */
public class BNDeviceFolder
  extends BDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNDeviceFolder.class);
}
