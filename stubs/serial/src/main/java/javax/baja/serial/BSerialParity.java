// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialParity is the parity of a serial character.
 */
public final class BSerialParity
  extends BFrozenEnum
{
  public static final int NONE = 0;
  public static final int ODD = 1;
  public static final int EVEN = 2;
  public static final int MARK = 3;
  public static final int SPACE = 4;

  public static final BSerialParity none = new BSerialParity(NONE);
  public static final BSerialParity odd = new BSerialParity(ODD);
  public static final BSerialParity even = new BSerialParity(EVEN);
  public static final BSerialParity mark = new BSerialParity(MARK);
  public static final BSerialParity space = new BSerialParity(SPACE);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialParity.class);

  /** The parity of the ordinal (none, odd, even, mark, space). */
  public static BSerialParity make(int v)
  {
    return (BSerialParity)none.getRange().get(v, false);
  }

  public static BSerialParity make(String tag) { return (BSerialParity)none.getRange().get(tag); }

  public static final BSerialParity DEFAULT = none;

  private BSerialParity(int ordinal) { super(ordinal); }
}
