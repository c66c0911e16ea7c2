// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialDataBits is the number of data bits of a serial character.
 */
public final class BSerialDataBits
  extends BFrozenEnum
{
  public static final int DATABITS5 = 0;
  public static final int DATABITS6 = 1;
  public static final int DATABITS7 = 2;
  public static final int DATABITS8 = 3;

  public static final BSerialDataBits dataBits5 = new BSerialDataBits(DATABITS5);
  public static final BSerialDataBits dataBits6 = new BSerialDataBits(DATABITS6);
  public static final BSerialDataBits dataBits7 = new BSerialDataBits(DATABITS7);
  public static final BSerialDataBits dataBits8 = new BSerialDataBits(DATABITS8);

  static final int[] VALUES = { 5, 6, 7, 8 };

  /** The number this setting stands for. */
  public int getValue() { return VALUES[getOrdinal()]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialDataBits.class);

  /** The setting of so many data bits. */
  public static BSerialDataBits make(int v)
  {
    int[] values = VALUES;
    for (int i = 0; i < values.length; ++i) if (values[i] == v) return (BSerialDataBits)dataBits5.getRange().get(i, false);
    throw new IllegalArgumentException("BSerialDataBits: " + v);
  }

  public static BSerialDataBits make(String tag) { return (BSerialDataBits)dataBits5.getRange().get(tag); }

  public static final BSerialDataBits DEFAULT = dataBits5;

  private BSerialDataBits(int ordinal) { super(ordinal); }
}
