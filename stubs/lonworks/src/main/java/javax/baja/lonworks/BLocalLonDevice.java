// Stands in for a part this project does not ship (javax.baja.lonworks).
package javax.baja.lonworks;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLocalLonDevice is the node of the station itself on its LonWorks network. Its network
 * answers network management for it (see the link layers).
 */
public class BLocalLonDevice
  extends BLonDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLocalLonDevice.class);

  /** The local device is reached without the network. */
  public void doPing() { pingOk(); }
}
