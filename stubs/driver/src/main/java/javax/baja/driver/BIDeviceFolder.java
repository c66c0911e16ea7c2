// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDeviceFolder is what holds devices: a network, a device folder, or a
 * driver's own grouping of devices.
 */
public interface BIDeviceFolder
  extends BInterface
{
  /** The network the devices belong to, or null. */
  public BDeviceNetwork getNetwork();

  /** The type of the devices held here. */
  public Type getDeviceType();

  /** The type of the folders that group the devices held here. */
  public Type getDeviceFolderType();

  public static final Type TYPE = Sys.loadType(BIDeviceFolder.class);
}
