// Stands in for a part this project does not ship (javax.baja.serial).
package javax.baja.serial;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSerialBaudRate is the speed of a serial port, in bits per second.
 */
public final class BSerialBaudRate
  extends BBaudRate
{
  public static final int BAUD50 = 0;
  public static final int BAUD75 = 1;
  public static final int BAUD110 = 2;
  public static final int BAUD134 = 3;
  public static final int BAUD150 = 4;
  public static final int BAUD200 = 5;
  public static final int BAUD300 = 6;
  public static final int BAUD600 = 7;
  public static final int BAUD1200 = 8;
  public static final int BAUD1800 = 9;
  public static final int BAUD2400 = 10;
  public static final int BAUD4800 = 11;
  public static final int BAUD9600 = 12;
  public static final int BAUD19200 = 13;
  public static final int BAUD38400 = 14;
  public static final int BAUD57600 = 15;
  public static final int BAUD76800 = 16;
  public static final int BAUD115200 = 17;

  public static final BSerialBaudRate baud50 = new BSerialBaudRate(BAUD50);
  public static final BSerialBaudRate baud75 = new BSerialBaudRate(BAUD75);
  public static final BSerialBaudRate baud110 = new BSerialBaudRate(BAUD110);
  public static final BSerialBaudRate baud134 = new BSerialBaudRate(BAUD134);
  public static final BSerialBaudRate baud150 = new BSerialBaudRate(BAUD150);
  public static final BSerialBaudRate baud200 = new BSerialBaudRate(BAUD200);
  public static final BSerialBaudRate baud300 = new BSerialBaudRate(BAUD300);
  public static final BSerialBaudRate baud600 = new BSerialBaudRate(BAUD600);
  public static final BSerialBaudRate baud1200 = new BSerialBaudRate(BAUD1200);
  public static final BSerialBaudRate baud1800 = new BSerialBaudRate(BAUD1800);
  public static final BSerialBaudRate baud2400 = new BSerialBaudRate(BAUD2400);
  public static final BSerialBaudRate baud4800 = new BSerialBaudRate(BAUD4800);
  public static final BSerialBaudRate baud9600 = new BSerialBaudRate(BAUD9600);
  public static final BSerialBaudRate baud19200 = new BSerialBaudRate(BAUD19200);
  public static final BSerialBaudRate baud38400 = new BSerialBaudRate(BAUD38400);
  public static final BSerialBaudRate baud57600 = new BSerialBaudRate(BAUD57600);
  public static final BSerialBaudRate baud76800 = new BSerialBaudRate(BAUD76800);
  public static final BSerialBaudRate baud115200 = new BSerialBaudRate(BAUD115200);

  static final int[] VALUES = { 50, 75, 110, 134, 150, 200, 300, 600, 1200, 1800, 2400, 4800, 9600, 19200, 38400, 57600, 76800, 115200 };

  /** The number this setting stands for. */
  public int getValue() { return VALUES[getOrdinal()]; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialBaudRate.class);

  /** The rate of so many bits per second. */
  public static BSerialBaudRate make(int v)
  {
    int[] values = VALUES;
    for (int i = 0; i < values.length; ++i) if (values[i] == v) return (BSerialBaudRate)baud50.getRange().get(i, false);
    throw new IllegalArgumentException("BSerialBaudRate: " + v);
  }

  public static BSerialBaudRate make(String tag) { return (BSerialBaudRate)baud50.getRange().get(tag); }

  public static final BSerialBaudRate DEFAULT = baud50;

  private BSerialBaudRate(int ordinal) { super(ordinal); }
}
