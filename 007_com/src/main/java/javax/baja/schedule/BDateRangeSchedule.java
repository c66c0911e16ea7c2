package javax.baja.schedule;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDateRangeSchedule is in effect from its start date through its end date,
 * both included.  With both years given the range is absolute; else it
 * recurs every year and may wrap over new year (15 december through
 * 5 january).  A month of -1 means january at the start, december at the
 * end; a day of -1 the first day at the start, the last at the end.
 */
public class BDateRangeSchedule
  extends BAbstractSchedule
{
  public static final Property start = newProperty(0, new BDateSchedule(), null);
  public BDateSchedule getStart() { return (BDateSchedule)get(start); }
  public void setStart(BDateSchedule v) { set(start, v, null); }

  public static final Property end = newProperty(0, new BDateSchedule(), null);
  public BDateSchedule getEnd() { return (BDateSchedule)get(end); }
  public void setEnd(BDateSchedule v) { set(end, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDateRangeSchedule.class);

  public BDateRangeSchedule() {}

  public BDateRangeSchedule(BDateSchedule start, BDateSchedule end)
  {
    setStart(start);
    setEnd(end);
  }

  public boolean isEffective(BAbsTime t)
  {
    if (getAlwaysEffective()) return true;
    BDateSchedule s = getStart();
    BDateSchedule e = getEnd();
    // -1 widens the range to its outer edge: january 1 at the start, december 31 at the end.
    int sm = s.getMonth() < 0 ? 0 : s.getMonth();
    int sd = s.getDay() < 0 ? 1 : s.getDay();
    int em = e.getMonth() < 0 ? 11 : e.getMonth();
    // 31 works for every month, since only the order of the numbers matters, not a real date.
    int ed = e.getDay() < 0 ? 31 : e.getDay();
    int tm = t.getMonth().getOrdinal();
    // Only when both years are set; with one year set the range recurs every year and the year is
    // ignored.
    if (s.getYear() >= 0 && e.getYear() >= 0)
    {
      // Dates become sortable numbers: year Y, march 10 gives Y*10000 + 2*100 + 10.
      long from = s.getYear() * 10000L + sm * 100 + sd;
      long to = e.getYear() * 10000L + em * 100 + ed;
      long now = t.getYear() * 10000L + tm * 100 + t.getDay();
      return from <= now && now <= to;
    }
    int from = sm * 100 + sd;
    int to = em * 100 + ed;
    int now = tm * 100 + t.getDay();
    // 15 december through 5 january gives from 1115 and to 5; since from > to the range wraps, so
    // now >= 1115 or now <= 5.
    if (from <= to) return from <= now && now <= to;
    return now >= from || now <= to;
  }

  public BAbsTime nextEvent(BAbsTime t)
  {
    if (getAlwaysEffective()) return null;
    // Looks 734 days ahead, two years and a margin, so both ends of a yearly range are found.
    return nextDateChange(t, 366 * 2 + 2);
  }

  public String toString(Context cx)
  {
    return getStart().toString(cx) + " - " + getEnd().toString(cx);
  }
}
