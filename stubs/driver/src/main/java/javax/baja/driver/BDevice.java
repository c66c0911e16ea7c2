// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDevice is one device (an outside system the station talks to) in a device
 * network.
 */
public abstract class BDevice
  extends BComponent
{
  /** status of the device */
  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevice.class);

  /** the type of network this device belongs in */
  public abstract Type getNetworkType();

  /**
   * The network this device sits in (through any device folders), or null.
   */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }
}
