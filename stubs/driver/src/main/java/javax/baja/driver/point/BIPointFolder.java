// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPointFolder holds proxy points: a device's point extension or a point
 * folder inside it.
 */
public interface BIPointFolder
  extends BInterface
{
  /** The point extension the points belong to. */
  public BPointDeviceExt getDeviceExt();

  public static final Type TYPE = Sys.loadType(BIPointFolder.class);
}
