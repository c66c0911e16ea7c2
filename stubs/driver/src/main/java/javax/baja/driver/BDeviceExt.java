// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeviceExt is a child of a device that adds one kind of integration to it
 * (points, histories, alarms, schedules, ...).
 */
public abstract class BDeviceExt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceExt.class);

  /** The device this extension belongs to, or null. */
  public BDevice getDevice()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDevice) return (BDevice)p;
    return null;
  }

  /** The network of the device, or null. */
  public BDeviceNetwork getNetwork()
  {
    BDevice d = getDevice();
    return d == null ? null : d.getNetwork();
  }

  /** The type of device this extension belongs in. */
  public Type getDeviceType() { return BDevice.TYPE; }

  /** Extensions live in devices. */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BDevice;
  }

  /** Called when the status of the device changed. */
  public void updateStatus() {}
}
