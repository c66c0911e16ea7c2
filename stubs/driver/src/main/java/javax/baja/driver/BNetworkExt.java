// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNetworkExt is a child of a device network that adds a service to the
 * whole network (history policies, tag exports, ...).
 */
public abstract class BNetworkExt
  extends BComponent
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNetworkExt.class);

  /** The network this extension belongs to, or null. */
  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }
}
