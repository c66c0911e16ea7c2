package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * BDate is a day of a year: year, month and day of month, with no
 * time of day and no time zone.  Its string form is "YYYY-MM-DD".
 */
public final class BDate
  extends BSimple
{
  /**
   * The date of the time, in the time's own zone.
   */
  public static BDate make(BAbsTime t) { return make(t.getYear(), t.getMonth(), t.getDay()); }

  public static BDate make(int year, BMonth month, int day)
  {
    // The day is checked against the length of that month in that year, so day 31 of a 30-day
    // month fails.
    if (day < 1 || day > BAbsTime.getDaysInMonth(year, month))
      throw new IllegalArgumentException("Invalid day: " + year + "-" + month + "-" + day);
    // The month is stored as its ordinal, 0 for the first month.
    return (BDate)new BDate(year, month.getOrdinal(), day).intern();
  }

  private BDate(int year, int month, int day)
  {
    this.year = year;
    this.month = month;
    this.day = day;
  }

  public int getYear() { return year; }

  public BMonth getMonth() { return BMonth.make(month); }

  /** The day of the month, 1 to 31. */
  public int getDay() { return day; }

  /**
   * The day fills bits 0 to 4 (at most 31), the month ordinal bits 5 to 8, and the year starts at
   * bit 9.
   */
  public int hashCode() { return (year << 9) | (month << 5) | day; }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof BDate)) return false;
    BDate d = (BDate)obj;
    return year == d.year && month == d.month && day == d.day;
  }

  public void encode(DataOutput out)
    throws IOException
  {
    // Four bytes: the year as a short, then the month ordinal and the day as one byte each.
    out.writeShort(year);
    out.writeByte(month);
    out.writeByte(day);
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    // readShort sign-extends, so only years from -32768 to 32767 round-trip.
    int y = in.readShort();
    int m = in.readUnsignedByte();
    return make(y, BMonth.make(m), in.readUnsignedByte());
  }

  public String encodeToString()
  {
    StringBuffer s = new StringBuffer(10);
    s.append(year).append('-');
    // The ordinal 0 to 11 is written as month + 1. Ordinals below 9 are months 1 to 9 and need a
    // leading zero, so ordinal 2 gives "03".
    if (month < 9) s.append('0');
    s.append(month + 1).append('-');
    if (day < 10) s.append('0');
    return s.append(day).toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // The first dash is searched from index 1 so a minus sign on a negative year is not taken as
      // the separator ("-0044-03-15" gives a = 5). Any parse or range failure becomes an
      // IOException.
      int a = s.indexOf('-', 1), b = s.indexOf('-', a + 1);
      return make(Integer.parseInt(s.substring(0, a)),
                  BMonth.make(Integer.parseInt(s.substring(a + 1, b)) - 1),
                  Integer.parseInt(s.substring(b + 1)));
    }
    catch (Exception e)
    {
      throw new IOException("Invalid BDate: " + s);
    }
  }

  public Type getType() { return TYPE; }

  private final int year;
  private final int month;
  private final int day;

  public static final BDate DEFAULT = new BDate(1970, 0, 1);
  public static final Type TYPE = Sys.loadType(BDate.class);
}
