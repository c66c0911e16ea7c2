package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.data.BIDataValue;

/**
 * BRelTime is a relative time (a duration) in milliseconds, which
 * may be negative.
 * <p>
 * The string encoding is the decimal count of milliseconds, for example
 * "90061001"; the binary encoding is the millis as one long.
 */
public final class BRelTime
  extends BSimple
  implements BIComparable, BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * Make a relative time of millis; zero gives DEFAULT.
   */
  public static final BRelTime make(long millis)
  {
    // Zero always returns the shared DEFAULT. Compare with equals, not ==.
    if (millis == 0L) return DEFAULT;
    return new BRelTime(millis);
  }

  /**
   * The int is widened to long before multiplying, so no int overflow: makeDays(30) is 2592000000
   * ms, beyond int range.
   */
  public static final BRelTime makeSeconds(int seconds) { return make(seconds * SECOND_MS); }

  public static final BRelTime makeMinutes(int minutes) { return make(minutes * MINUTE_MS); }

  public static final BRelTime makeHours(int hours) { return make(hours * HOUR_MS); }

  public static final BRelTime makeDays(int days) { return make(days * DAY_MS); }

  private BRelTime(long millis) { this.millis = millis; }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public final long getMillis() { return millis; }

  /**
   * Whole seconds; the rest is dropped toward zero.
   */
  public final int getSeconds() { return (int)(millis / SECOND_MS); }

  /**
   * Truncates toward zero: -90000 ms gives -1 minute. The int cast wraps if the count exceeds int
   * range.
   */
  public final int getMinutes() { return (int)(millis / MINUTE_MS); }

  public final int getHours() { return (int)(millis / HOUR_MS); }

  public final int getDays() { return (int)(millis / DAY_MS); }

////////////////////////////////////////////////////////////////
// Arithmetic
////////////////////////////////////////////////////////////////

  public final BRelTime add(BRelTime t) { return make(millis + t.millis); }

  /**
   * Long arithmetic wraps without error on overflow.
   */
  public final BRelTime subtract(BRelTime t) { return make(millis - t.millis); }

  /**
   * The length of this time without its sign.
   */
  public final BRelTime abs() { return millis < 0 ? make(-millis) : this; }

////////////////////////////////////////////////////////////////
// Compare
////////////////////////////////////////////////////////////////

  public final int compareTo(Object obj)
  {
    // Only another BRelTime is accepted; any other type throws ClassCastException.
    long that = ((BRelTime)obj).millis;
    return millis < that ? -1 : millis == that ? 0 : 1;
  }

  public final boolean isBefore(BRelTime t) { return millis < t.millis; }

  public final boolean isAfter(BRelTime t) { return millis > t.millis; }

  public final int hashCode() { return (int)(millis ^ (millis >>> 32)); }

  public final boolean equals(Object obj)
  {
    if (obj instanceof BRelTime) return ((BRelTime)obj).millis == millis;
    return false;
  }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public final String toString(Context cx) { return toString(millis); }

  public final void encode(DataOutput out)
    throws IOException
  {
    out.writeLong(millis);
  }

  public final BObject decode(DataInput in)
    throws IOException
  {
    return make(in.readLong());
  }

  public final String encodeToString()
  {
    // Plain decimal millis, not the readable form of toString(long).
    return String.valueOf(millis);
  }

  public final BObject decodeFromString(String s)
    throws IOException
  {
    try
    {
      // Whitespace around the number is allowed. The readable form such as "1day 1h" is rejected.
      return make(Long.parseLong(s.trim()));
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid BRelTime: " + s);
    }
  }

////////////////////////////////////////////////////////////////
// Static
////////////////////////////////////////////////////////////////

  /**
   * Readable form of a duration in millis: the non-zero parts of
   * days, hours, minutes and seconds, for example "1day 1h 1m 1.001s",
   * "2days 5m", "3.5s" is "3.500s"; below one second "250ms"; zero "0ms".
   * Negative durations start with '-'.
   */
  public static final String toString(long millis)
  {
    if (millis == 0L) return "0ms";
    StringBuffer s = new StringBuffer();
    if (millis < 0L) { s.append('-'); millis = -millis; }
    // Under one second only the millis are printed: -250 gives "-250ms".
    if (millis < SECOND_MS) return s.append(millis).append("ms").toString();

    // Example: 90061001 is 1 day (86400000) + 1 h (3600000) + 1 m (60000) + 1 s + 1 ms, which
    // prints "1day 1h 1m 1.001s".
    long days = millis / DAY_MS;
    long hours = (millis % DAY_MS) / HOUR_MS;
    long mins = (millis % HOUR_MS) / MINUTE_MS;
    long secs = (millis % MINUTE_MS) / SECOND_MS;
    long ms = millis % SECOND_MS;

    // start marks the position after any '-', so sep never puts a space right after the sign.
    int start = s.length();
    if (days > 0) s.append(days).append(days == 1 ? "day" : "days");
    if (hours > 0) sep(s, start).append(hours).append('h');
    if (mins > 0) sep(s, start).append(mins).append('m');
    if (secs > 0 || ms > 0)
    {
      // Seconds print even when zero if millis remain: 60050 gives "1m 0.050s".
      sep(s, start).append(secs);
      if (ms > 0)
      {
        s.append('.');
        // Pads millis to three digits: 5 gives ".005", 50 gives ".050".
        if (ms < 100) s.append('0');
        if (ms < 10) s.append('0');
        s.append(ms);
      }
      s.append('s');
    }
    return s.toString();
  }

  private static StringBuffer sep(StringBuffer s, int start)
  {
    if (s.length() > start) s.append(' ');
    return s;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }

  /**
   * Package-visible, so other classes in this package can reuse the unit sizes.
   */
  static final long SECOND_MS = 1000L;
  static final long MINUTE_MS = 60L * SECOND_MS;
  static final long HOUR_MS   = 60L * MINUTE_MS;
  static final long DAY_MS    = 24L * HOUR_MS;

  /**
   * Built directly, since make(0L) returns this instance.
   */
  public static final BRelTime DEFAULT = new BRelTime(0L);
  /** One day. */
  public static final BRelTime DAY = new BRelTime(DAY_MS);
  public static final BRelTime MINUTE = new BRelTime(MINUTE_MS);
  /** One second. */
  public static final BRelTime SECOND = new BRelTime(SECOND_MS);
  /** One hour. */
  public static final BRelTime HOUR = new BRelTime(HOUR_MS);
  public static final Type TYPE = Sys.loadType(BRelTime.class);

  private final long millis;
}
