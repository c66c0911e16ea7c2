// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDriverContainer is the station service that holds the device networks
 * (BDeviceNetwork children) of the station.
 */
public class BDriverContainer
  extends BAbstractService
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDriverContainer.class);

  public Type[] getServiceTypes()
  {
    return new Type[] { TYPE };
  }

  /**
   * The device networks held by this container.
   */
  public BDeviceNetwork[] getNetworks()
  {
    return (BDeviceNetwork[])getChildren(BDeviceNetwork.class);
  }
}
