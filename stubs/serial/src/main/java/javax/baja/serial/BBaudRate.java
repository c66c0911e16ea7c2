// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBaudRate is the speed setting of a serial port (BSerialBaudRate gives
 * the values).
 */
public abstract class BBaudRate
  extends BFrozenEnum
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBaudRate.class);

  protected BBaudRate(int ordinal) { super(ordinal); }
}
