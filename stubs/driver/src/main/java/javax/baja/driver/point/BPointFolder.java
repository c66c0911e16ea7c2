// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import javax.baja.driver.BDevice;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPointFolder groups proxy points inside a device's point extension.
 */
public class BPointFolder
  extends BComponent
  implements BIPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointFolder.class);

  public BPointDeviceExt getDeviceExt()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent())
      if (p instanceof BPointDeviceExt) return (BPointDeviceExt)p;
    return null;
  }

  public BDevice getDevice()
  {
    BPointDeviceExt ext = getDeviceExt();
    return ext == null ? null : ext.getDevice();
  }

  public boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BIPointFolder;
  }
}
