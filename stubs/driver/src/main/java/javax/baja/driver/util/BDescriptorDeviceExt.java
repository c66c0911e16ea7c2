// Stands in for a part this project does not ship (javax.baja.driver.util).
package javax.baja.driver.util;

import java.util.ArrayList;

import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDescriptorDeviceExt is the device extension that holds descriptors
 * (BDescriptor children, also inside its folders) of a device.
 */
public abstract class BDescriptorDeviceExt
  extends BDeviceExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDescriptorDeviceExt.class);

  /** The descriptors below this extension, folders included. */
  public BDescriptor[] getDescriptors()
  {
    ArrayList<BDescriptor> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BDescriptor[list.size()]);
  }

  private static void collect(BComponent c, ArrayList<BDescriptor> list)
  {
    BComponent[] kids = c.getChildComponents();
    for (int i = 0; i < kids.length; ++i)
    {
      if (kids[i] instanceof BDescriptor) list.add((BDescriptor)kids[i]);
      else collect(kids[i], list);
    }
  }

  /** The descriptors follow the device's status. */
  public void updateStatus()
  {
    BDescriptor[] d = getDescriptors();
    for (int i = 0; i < d.length; ++i) d[i].updateStatus();
  }
}
