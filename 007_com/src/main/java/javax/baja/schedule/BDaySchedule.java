package javax.baja.schedule;

import java.util.Arrays;
import java.util.Comparator;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDaySchedule holds the time ranges (BTimeSchedule children) of one day;
 * it is in effect while any of them is.  Ranges never overlap.
 */
public class BDaySchedule
  extends BCompositeSchedule
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDaySchedule.class);

  public BDaySchedule() {}

  public boolean add(BTime start, BTime end, BStatusValue value)
  {
    return add(start, end, value, null);
  }

  /**
   * Add a time range giving the value.  A finish of midnight means the end
   * of the day.  Returns false, and adds nothing, when the range is empty
   * or overlaps a range already in the day.
   */
  public boolean add(BTime start, BTime end, BStatusValue value, Context cx)
  {
    long s = start.getTimeOfDayMillis();
    // A finish of midnight counts as 24:00, so 22:00-00:00 is the last two hours of the day.
    long e = end.getTimeOfDayMillis() == 0 ? 86400000L : end.getTimeOfDayMillis();
    // Rejects empty and reversed ranges; 00:00-00:00 passes and covers the whole day.
    if (s >= e) return false;
    BTimeSchedule[] times = getTimesInOrder();
    for (int i = 0; i < times.length; ++i)
    {
      long ts = times[i].getStart().getTimeOfDayMillis();
      long te = times[i].getFinish().getTimeOfDayMillis() == 0 ? 86400000L : times[i].getFinish().getTimeOfDayMillis();
      // Ranges are half open: 08:00-12:00 and 12:00-13:00 only touch and may both be added.
      if (s < te && ts < e) return false;
    }
    // The value is stored as a copy, so later changes to the argument do not reach the range.
    BTimeSchedule t = new BTimeSchedule(start, end, (BStatusValue)value.newCopy());
    add("time?", t, cx);
    return true;
  }

  /**
   * Add the time range as it is (the editors check overlaps themselves).
   */
  public void add(BTimeSchedule t)
  {
    // Skips every check, so overlapping or empty ranges can be added here.
    add("time?", t);
  }

  /**
   * Add a trigger at the time of day: a range starting and finishing
   * then (as BTriggerSchedule.addTrigger keeps them).
   */
  public void addTrigger(int hour, int minute)
  {
    BTime t = BTime.make(hour, minute, 0);
    // Added directly because the checked add rejects a range whose start equals its finish.
    add("trigger?", new BTimeSchedule(t, t, new BStatusBoolean(true)));
  }

  /**
   * The time range starting at the time, else the first one in effect
   * at it; null if none.
   */
  public BTimeSchedule effectiveAt(BTime time)
  {
    // A range that starts exactly at the time wins, even over one that covers it.
    BTimeSchedule[] t = getTimesInOrder();
    for (int i = 0; i < t.length; ++i)
      if (t[i].getStart().equals(time)) return t[i];
    for (int i = 0; i < t.length; ++i)
      if (t[i].isEffective(time)) return t[i];
    return null;
  }

  /**
   * The time ranges sorted by start.
   */
  public BTimeSchedule[] getTimesInOrder()
  {
    BTimeSchedule[] t = (BTimeSchedule[])getChildren(BTimeSchedule.class);
    // Sorted on each call into a new array; the child slot order is left as it is.
    Arrays.sort(t, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        return ((BTimeSchedule)a).getStart().compareTo(((BTimeSchedule)b).getStart());
      }
    });
    return t;
  }

  public String toString(Context cx)
  {
    BTimeSchedule[] t = getTimesInOrder();
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < t.length; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(t[i].getStart().toString(cx)).append('-').append(t[i].getFinish().toString(cx));
    }
    return s.toString();
  }
}
