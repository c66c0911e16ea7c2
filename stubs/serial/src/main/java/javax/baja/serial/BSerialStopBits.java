// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialStopBits is the number of stop bits of a serial character.
 */
public final class BSerialStopBits
  extends BFrozenEnum
{
  public static final int STOPBIT1 = 0;
  public static final int STOPBIT2 = 1;

  public static final BSerialStopBits stopBit1 = new BSerialStopBits(STOPBIT1);
  public static final BSerialStopBits stopBit2 = new BSerialStopBits(STOPBIT2);

  static final int[] VALUES = { 1, 2 };

  /** The number this setting stands for. */
  public int getValue() { return VALUES[getOrdinal()]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialStopBits.class);

  /** The setting of so many stop bits. */
  public static BSerialStopBits make(int v)
  {
    int[] values = VALUES;
    for (int i = 0; i < values.length; ++i) if (values[i] == v) return (BSerialStopBits)stopBit1.getRange().get(i, false);
    throw new IllegalArgumentException("BSerialStopBits: " + v);
  }

  public static BSerialStopBits make(String tag) { return (BSerialStopBits)stopBit1.getRange().get(tag); }

  public static final BSerialStopBits DEFAULT = stopBit1;

  private BSerialStopBits(int ordinal) { super(ordinal); }
}
