// Stands in for a part this project does not ship: the HTTP support of com.tridium.net.
package com.tridium.net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HttpDateFormat writes dates as RFC 1123 (the form HTTP/1.1 sends)
 * and reads that form and the two older ones HTTP/1.1 accepts
 * (RFC 850 and asctime).
 */
public class HttpDateFormat
{
  /**
   * Format as "EEE, dd MMM yyyy HH:mm:ss GMT".
   */
  public static String format(long millis)
  {
    return make(PATTERNS[0]).format(new java.util.Date(millis));
  }

  /**
   * Parse any of the three forms; -1 if none fits.
   */
  public static long parse(String s)
  {
    if (s == null) return -1;
    s = s.trim();
    for (int i=0; i<PATTERNS.length; ++i)
    {
      try
      {
        return make(PATTERNS[i]).parse(s).getTime();
      }
      catch (ParseException e)
      {
      }
    }
    return -1;
  }

  private static SimpleDateFormat make(String pattern)
  {
    SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
    f.setTimeZone(GMT);
    f.setLenient(false);
    return f;
  }

  static final TimeZone GMT = TimeZone.getTimeZone("GMT");
  static final String[] PATTERNS =
  {
    "EEE, dd MMM yyyy HH:mm:ss zzz",
    "EEEE, dd-MMM-yy HH:mm:ss zzz",
    "EEE MMM d HH:mm:ss yyyy",
  };
}
