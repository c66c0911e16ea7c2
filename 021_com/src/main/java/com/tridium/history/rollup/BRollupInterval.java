/*
 * Defines a frozen enumeration of rollup bucket sizes with ordinals 0 to 8: none, one, five,
 * fifteen and thirty minutes, hourly, daily, monthly and yearly. The constructor is private, so
 * the nine static instances are the only values, and make looks them up by ordinal or tag through
 * their shared range.
 */
package com.tridium.history.rollup;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BRollupInterval
    extends BFrozenEnum
{
  public static final int NONE          = 0;
  public static final int ONE_MIN       = 1;
  public static final int FIVE_MIN      = 2;
  public static final int FIFTEEN_MIN   = 3;
  public static final int THIRTY_MIN    = 4;
  public static final int HOURLY        = 5;
  public static final int DAILY         = 6;
  public static final int MONTHLY       = 7;
  public static final int YEARLY        = 8;

  /**
   * Each instance's ordinal equals the int constant of the same name, so oneMin has ordinal 1 and
   * yearly has ordinal 8.
   */
  public static final BRollupInterval none = new BRollupInterval(NONE);
  public static final BRollupInterval oneMin = new BRollupInterval(ONE_MIN);
  public static final BRollupInterval fiveMin = new BRollupInterval(FIVE_MIN);
  public static final BRollupInterval fifteenMin = new BRollupInterval(FIFTEEN_MIN);
  public static final BRollupInterval thirtyMin = new BRollupInterval(THIRTY_MIN);
  public static final BRollupInterval hourly = new BRollupInterval(HOURLY);
  public static final BRollupInterval daily = new BRollupInterval(DAILY);
  public static final BRollupInterval monthly = new BRollupInterval(MONTHLY);
  public static final BRollupInterval yearly = new BRollupInterval(YEARLY);

  /**
   * The default BRollupInterval.
   */
  public static final BRollupInterval DEFAULT = none;

  /**
   * Make a BRollupInterval instance for the specified ordinal.
   */
  public static final BRollupInterval make(int ordinal)
  {
    // Resolves through the range of none, which covers all nine values; make(5) returns hourly.
    return (BRollupInterval) none.getRange().get(ordinal, false);
  }

  /**
   * Make a BRollupInterval instance for the specified tag.
   */
  public static final BRollupInterval make(String tag)
  {
    return (BRollupInterval) none.getRange().get(tag);
  }

  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRollupInterval.class);

  private BRollupInterval(int ordinal) {
    super(ordinal);
  }
}
