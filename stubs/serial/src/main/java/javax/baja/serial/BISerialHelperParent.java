// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BISerialHelperParent is a component that holds a BSerialHelper (the
 * settings of the serial port it opens).
 */
public interface BISerialHelperParent
  extends BInterface
{
  public static final Type TYPE = Sys.loadType(BISerialHelperParent.class);
}
