// Stands in for a part this project does not ship (javax.baja.driver.util).
package javax.baja.driver.util;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDescriptorDeviceExt is the device extension that holds descriptors
 * (BDescriptor children) of a device.
 */
public abstract class BDescriptorDeviceExt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptorDeviceExt.class);
}
