// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.point;

import com.tridium.ndriver.discover.BINDiscoveryHost;

import javax.baja.driver.point.BPointDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNPointDeviceExt is the point extension of a network driver device; it discovers the points
 * of its device.
 */
public abstract class BNPointDeviceExt
  extends BPointDeviceExt
  implements BINDiscoveryHost
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNPointDeviceExt.class);
}
