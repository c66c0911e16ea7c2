package com.tridium.eas.api;

import com.tridium.eas.function.Population;

import java.util.Calendar;

import javax.baja.timezone.BTimeZone;
import javax.baja.units.BUnit;

/**
 * The times of a regular series: a start, an interval and a number of samples in a time zone.
 * Sample i lies i intervals after the start; intervals of months or years are counted on the
 * calendar of the zone, the others are a fixed number of milliseconds.
 */
public class RegularTimeParameters
{
  protected static final BTimeZone GMT = BTimeZone.getTimeZone("GMT");

  public RegularTimeParameters(EasLocalTime startTime, TimeInterval interval, int size, BTimeZone tz)
  {
    this.startTime = startTime;
    this.interval = interval;
    this.size = size;
    this.tz = tz;
    // The same wall-clock start is read in three zones. getDefaultTime, getZonelessTime and
    // getLocalTime each add the same offset to one of these starts.
    this.defaultStart = startTime.getTimestamp(tz);
    this.zonelessStart = startTime.getTimestamp(GMT);
    this.localStart = startTime.getTimestamp(BTimeZone.getLocal());
  }

  /** The samples from the start up to (not including) the end. */
  public RegularTimeParameters(EasLocalTime startTime, EasLocalTime endTime, TimeInterval interval, BTimeZone tz)
  {
    this(startTime, interval, 0, tz);
    // size is the index of the interval that holds the end, so that interval is not counted. With
    // 15-minute intervals from 00:00 and an end at 01:00, size is 4 (samples 00:00 to 00:45).
    this.size = getIndex(endTime);
  }

  public EasLocalTime getStartTime() { return startTime; }

  public TimeInterval getInterval() { return interval; }

  public int getSize() { return size; }

  public BTimeZone getDefaultTimeZone() { return tz; }

  /** Milliseconds from the start to sample index. */
  public long getOffsetMillis(int index)
  {
    int unit = interval.getUnit();
    if (unit != TimeInterval.INTERVAL_MONTH && unit != TimeInterval.INTERVAL_YEAR)
      return index * interval.getMilliseconds();
    Calendar c = startTime.getCalendar(tz);
    // Adding months on the zone's calendar makes each offset follow the month lengths. A start on
    // Jan 31 plus one month lands on the last day of February.
    c.add(interval.getCalendarField(), (int)(index * interval.getNUnits()));
    return c.getTimeInMillis() - defaultStart;
  }

  /** The index of the sample whose interval holds the offset from the start. */
  public int getIndexByOffset(long offset)
  {
    int unit = interval.getUnit();
    if (unit != TimeInterval.INTERVAL_MONTH && unit != TimeInterval.INTERVAL_YEAR)
      return interval.getIndexByOffset(offset);
    int i = 0;
    while (getOffsetMillis(i + 1) <= offset) ++i;
    return i;
  }

  public int getIndex(EasLocalTime time) { return getIndexByOffset(time.getTimestamp(tz) - defaultStart); }

  /** Time of sample index in the series' zone. */
  public long getDefaultTime(int index) { return defaultStart + getOffsetMillis(index); }

  /** Time of sample index with the start's wall clock read in GMT. */
  public long getZonelessTime(int index) { return zonelessStart + getOffsetMillis(index); }

  /** Time of sample index with the start's wall clock read in the local zone. */
  public long getLocalTime(int index) { return localStart + getOffsetMillis(index); }

  /** The end of the last sample's interval, in the series' zone. */
  public EasLocalTime getEndTime() { return new EasLocalTime(getDefaultTime(size), tz); }

  /** The number of samples counted in local time. */
  public int getLocalNumIntervals() { return size; }

  /** The local times of the samples. */
  public Population getLocalTimePopulation()
  {
    return new Population()
    {
      public int getSize() { return size; }
      public double getSample(int i) { return getLocalTime(i); }
      public BUnit getUnit() { return BUnit.getUnit("millisecond"); }
      // Every time is a valid sample.
      public boolean isValid(int i) { return true; }
    };
  }

  private EasLocalTime startTime;
  private TimeInterval interval;
  private int size;
  private BTimeZone tz;
  private long defaultStart;
  private long zonelessStart;
  private long localStart;
}
