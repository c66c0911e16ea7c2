// Stands in for a part this project does not ship (javax.baja.lonworks.enums).
package javax.baja.lonworks.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonRepeatTimer is an encoded LonWorks timer (the repeat and transmit timers of a message):
 * the 16 codes stand for 16 ms to 3072 ms.
 */
public final class BLonRepeatTimer
  extends BFrozenEnum
{
  public static final BLonRepeatTimer ms16 = new BLonRepeatTimer(0);
  public static final BLonRepeatTimer ms24 = new BLonRepeatTimer(1);
  public static final BLonRepeatTimer ms32 = new BLonRepeatTimer(2);
  public static final BLonRepeatTimer ms48 = new BLonRepeatTimer(3);
  public static final BLonRepeatTimer ms64 = new BLonRepeatTimer(4);
  public static final BLonRepeatTimer ms96 = new BLonRepeatTimer(5);
  public static final BLonRepeatTimer ms128 = new BLonRepeatTimer(6);
  public static final BLonRepeatTimer ms192 = new BLonRepeatTimer(7);
  public static final BLonRepeatTimer ms256 = new BLonRepeatTimer(8);
  public static final BLonRepeatTimer ms384 = new BLonRepeatTimer(9);
  public static final BLonRepeatTimer ms512 = new BLonRepeatTimer(10);
  public static final BLonRepeatTimer ms768 = new BLonRepeatTimer(11);
  public static final BLonRepeatTimer ms1024 = new BLonRepeatTimer(12);
  public static final BLonRepeatTimer ms1536 = new BLonRepeatTimer(13);
  public static final BLonRepeatTimer ms2048 = new BLonRepeatTimer(14);
  public static final BLonRepeatTimer ms3072 = new BLonRepeatTimer(15);

  public static final BLonRepeatTimer DEFAULT = ms16;

  public static BLonRepeatTimer make(int code) { return (BLonRepeatTimer)ms16.getRange().get(code, false); }

  /** The time in milliseconds: 16, 24, 32, 48, ... doubling every second code. */
  public int getTime() { int o = getOrdinal(); return (o % 2 == 0 ? 16 : 24) << (o / 2); }

  private BLonRepeatTimer(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonRepeatTimer.class);
}
