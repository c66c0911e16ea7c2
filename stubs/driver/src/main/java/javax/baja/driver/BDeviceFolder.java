// Stands in for a part this project does not ship (javax.baja.driver).
package javax.baja.driver;

import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDeviceFolder groups devices (and further folders) inside a device network;
 * the kinds it holds are its network's.
 */
public class BDeviceFolder
  extends BComponent
  implements BIDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceFolder.class);

  public BDeviceNetwork getNetwork()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BDeviceNetwork) return (BDeviceNetwork)p;
    return null;
  }

  public Type getDeviceType()
  {
    BDeviceNetwork n = getNetwork();
    return n == null ? BDevice.TYPE : n.getDeviceType();
  }

  public Type getDeviceFolderType()
  {
    BDeviceNetwork n = getNetwork();
    return n == null ? TYPE : n.getDeviceFolderType();
  }

  /** Folders live in their network or in another folder of it. */
  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIDeviceFolder;
  }
}
