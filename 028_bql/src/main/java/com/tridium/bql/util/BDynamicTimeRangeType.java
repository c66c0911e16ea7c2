package com.tridium.bql.util;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDynamicTimeRangeType names the periods of a BDynamicTimeRange: the relative periods
 * measured from the current time, and timeRange for fixed start and end times.
 */
public final class BDynamicTimeRangeType
  extends BFrozenEnum
{
  /**
   * The ordinals run from 0 to 10 without a gap. Each constant below is made from one, and
   * make(int) looks values up by it.
   */
  public static final int TIME_RANGE = 0;
  public static final int TODAY = 1;
  public static final int LAST_24_HOURS = 2;
  public static final int YESTERDAY = 3;
  public static final int WEEK_TO_DATE = 4;
  public static final int LAST_WEEK = 5;
  public static final int LAST_7_DAYS = 6;
  public static final int MONTH_TO_DATE = 7;
  public static final int LAST_MONTH = 8;
  public static final int YEAR_TO_DATE = 9;
  public static final int LAST_YEAR = 10;

  /**
   * The constructor is private, so these eleven values are the whole range.
   */
  public static final BDynamicTimeRangeType timeRange = new BDynamicTimeRangeType(TIME_RANGE);
  public static final BDynamicTimeRangeType today = new BDynamicTimeRangeType(TODAY);
  public static final BDynamicTimeRangeType last24Hours = new BDynamicTimeRangeType(LAST_24_HOURS);
  public static final BDynamicTimeRangeType yesterday = new BDynamicTimeRangeType(YESTERDAY);
  public static final BDynamicTimeRangeType weekToDate = new BDynamicTimeRangeType(WEEK_TO_DATE);
  public static final BDynamicTimeRangeType lastWeek = new BDynamicTimeRangeType(LAST_WEEK);
  public static final BDynamicTimeRangeType last7Days = new BDynamicTimeRangeType(LAST_7_DAYS);
  public static final BDynamicTimeRangeType monthToDate = new BDynamicTimeRangeType(MONTH_TO_DATE);
  public static final BDynamicTimeRangeType lastMonth = new BDynamicTimeRangeType(LAST_MONTH);
  public static final BDynamicTimeRangeType yearToDate = new BDynamicTimeRangeType(YEAR_TO_DATE);
  public static final BDynamicTimeRangeType lastYear = new BDynamicTimeRangeType(LAST_YEAR);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDynamicTimeRangeType.class);

  /**
   * Both make methods return a value from the range of timeRange instead of building a new one.
   */
  public static BDynamicTimeRangeType make(int ordinal) { return (BDynamicTimeRangeType)timeRange.getRange().get(ordinal, false); }
  public static BDynamicTimeRangeType make(String tag) { return (BDynamicTimeRangeType)timeRange.getRange().get(tag); }

  /**
   * The default is timeRange, ordinal 0, the range with a fixed start and end.
   */
  public static final BDynamicTimeRangeType DEFAULT = timeRange;

  private BDynamicTimeRangeType(int ordinal) { super(ordinal); }
}
