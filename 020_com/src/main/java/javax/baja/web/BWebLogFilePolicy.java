package javax.baja.web;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWebLogFilePolicy is when the web service starts a new request log file: each hour, day, week or month, or when the file reaches its maximum size.
 */
public final class BWebLogFilePolicy extends BFrozenEnum
{
////////////////////////////////////////////////////////////////
// Ordinals
////////////////////////////////////////////////////////////////

  public static final int HOURLY = 0;
  /**
   * Ordinals run from 0 in declaration order; the four time periods come first, then SIZE at 4.
   */
  public static final int DAILY = 1;
  public static final int WEEKLY = 2;
  public static final int MONTHLY = 3;
  public static final int SIZE = 4;

////////////////////////////////////////////////////////////////
// Tags
////////////////////////////////////////////////////////////////

  public static final BWebLogFilePolicy hourly = new BWebLogFilePolicy(HOURLY);
  /**
   * Each constant is made once with its own ordinal.
   */
  public static final BWebLogFilePolicy daily = new BWebLogFilePolicy(DAILY);
  public static final BWebLogFilePolicy weekly = new BWebLogFilePolicy(WEEKLY);
  public static final BWebLogFilePolicy monthly = new BWebLogFilePolicy(MONTHLY);
  public static final BWebLogFilePolicy size = new BWebLogFilePolicy(SIZE);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWebLogFilePolicy.class);

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public static final BWebLogFilePolicy make(int ordinal) { return (BWebLogFilePolicy)hourly.getRange().get(ordinal, false); }
  public static final BWebLogFilePolicy make(String tag) { return (BWebLogFilePolicy)hourly.getRange().get(tag); }

  /**
   * DEFAULT is the same object as hourly, so comparing with == holds.
   */
  public static final BWebLogFilePolicy DEFAULT = hourly;

  /**
   * Private: the declared constants are the only instances, so == compares values.
   */
  private BWebLogFilePolicy(int ordinal) { super(ordinal); }
}
