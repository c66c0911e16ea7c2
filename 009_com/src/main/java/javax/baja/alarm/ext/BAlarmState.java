package javax.baja.alarm.ext;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAlarmState is the alarm state of an alarm source extension:
 * normal, offnormal, fault, highLimit or lowLimit.
 */
public final class BAlarmState
  extends BFrozenEnum
{
  /**
   * These ordinals are the frozen enum's values; isOffnormal and isInAlarm compare against them
   * directly, so any new limit state must be added to both tests.
   */
  public static final int NORMAL     = 0;
  public static final int OFFNORMAL  = 1;
  public static final int FAULT      = 2;
  public static final int HIGH_LIMIT = 3;
  public static final int LOW_LIMIT  = 4;

  public static final BAlarmState normal    = new BAlarmState(NORMAL);
  public static final BAlarmState offnormal = new BAlarmState(OFFNORMAL);
  public static final BAlarmState fault     = new BAlarmState(FAULT);
  public static final BAlarmState highLimit = new BAlarmState(HIGH_LIMIT);
  public static final BAlarmState lowLimit  = new BAlarmState(LOW_LIMIT);

  public static final BAlarmState DEFAULT = normal;

  public static BAlarmState make(int ordinal)
  {
    return (BAlarmState)normal.getRange().get(ordinal, false);
  }

  public static BAlarmState make(String tag)
  {
    return (BAlarmState)normal.getRange().get(tag);
  }

  /** Offnormal, highLimit and lowLimit are the offnormal states. */
  public boolean isOffnormal()
  {
    // Fault is in alarm but not offnormal, so it never passes this test.
    int o = getOrdinal();
    return o == OFFNORMAL || o == HIGH_LIMIT || o == LOW_LIMIT;
  }

  /** Every state other than normal is in alarm. */
  public boolean isInAlarm()
  {
    return getOrdinal() != NORMAL;
  }

  private BAlarmState(int ordinal) { super(ordinal); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmState.class);
}
