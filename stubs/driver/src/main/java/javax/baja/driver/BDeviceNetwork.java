// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.status.BStatus;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeviceNetwork holds the devices of one driver: devices (of getDeviceType())
 * directly below it or inside device folders (of getDeviceFolderType()).
 */
public abstract class BDeviceNetwork
  extends BComponent
{
  /** status of the network; disabled or fault makes it not operational */
  public static final Property status = newProperty(0, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }
  public void setStatus(BStatus v) { set(status, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceNetwork.class);

  /** the type of the devices this network holds */
  public abstract Type getDeviceType();

  /** the type of the folders that group devices of this network */
  public abstract Type getDeviceFolderType();

  /**
   * A network is fatally faulted when it cannot run at all (for example its
   * driver cannot be loaded); none is found here, so fatal faults come only
   * from subclasses.
   */
  public boolean isFatalFault()
  {
    return false;
  }

  /**
   * All devices of this network, directly below it and inside its device folders.
   */
  public BDevice[] getDevices()
  {
    java.util.ArrayList<BDevice> list = new java.util.ArrayList<>();
    collect(this, list);
    return list.toArray(new BDevice[list.size()]);
  }

  private static void collect(BComponent parent, java.util.ArrayList<BDevice> list)
  {
    BComponent[] kids = (BComponent[])parent.getChildren(BComponent.class);
    for (int i = 0; i < kids.length; i++)
    {
      if (kids[i] instanceof BDevice) list.add((BDevice)kids[i]);
      else if (kids[i] instanceof BDeviceFolder) collect(kids[i], list);
    }
  }
}
