// Stands in for a part this project does not ship (javax.baja.driver.point).
package javax.baja.driver.point;

import java.util.ArrayList;

import javax.baja.control.BControlPoint;
import javax.baja.driver.BDeviceExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPointDeviceExt is the device extension that holds a device's proxy points
 * (control points whose proxy extension is of getProxyExtType), directly or
 * in point folders (of getPointFolderType).
 */
public abstract class BPointDeviceExt
  extends BDeviceExt
  implements BIPointFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPointDeviceExt.class);

  /** The type of the proxy extensions of this driver's points. */
  public abstract Type getProxyExtType();

  /** The type of the folders that group this driver's points. */
  public abstract Type getPointFolderType();

  public BPointDeviceExt getDeviceExt() { return this; }

  /** The proxy points below this extension, folders included. */
  public BControlPoint[] getPoints()
  {
    ArrayList<BControlPoint> list = new ArrayList<>();
    collect(this, list);
    return list.toArray(new BControlPoint[list.size()]);
  }

  private static void collect(BComponent c, ArrayList<BControlPoint> list)
  {
    BComponent[] kids = c.getChildComponents();
    for (int i = 0; i < kids.length; ++i)
    {
      if (kids[i] instanceof BControlPoint)
      {
        if (((BControlPoint)kids[i]).getProxyExt() instanceof BProxyExt) list.add((BControlPoint)kids[i]);
      }
      else if (kids[i] instanceof BIPointFolder) collect(kids[i], list);
    }
  }

  /** The points follow the device's status. */
  public void updateStatus()
  {
    BControlPoint[] p = getPoints();
    for (int i = 0; i < p.length; ++i) ((BProxyExt)p[i].getProxyExt()).updateStatus();
  }
}
