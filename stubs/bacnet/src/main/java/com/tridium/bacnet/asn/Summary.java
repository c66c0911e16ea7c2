// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.sys.BString;

/**
 * Summary is the common form of the alarm, event and enrollment summaries in a job: its fields
 * as "name=value" items joined by "; ", shown one a line.
 */
public abstract class Summary
{
  /** The fields as name, value, name, value, ... */
  protected abstract Object[] fields();

  /** The summary as the job keeps it. */
  public BString toJob()
  {
    StringBuffer s = new StringBuffer();
    Object[] f = fields();
    for (int i = 0; i < f.length; i += 2) s.append(i == 0 ? "" : "; ").append(f[i]).append('=').append(text(f[i + 1]));
    return BString.make(s.toString());
  }

  public String toString() { return toJob().getString(); }

  /** The summary a job keeps, one field a line. */
  static String lines(String job)
  {
    StringBuffer s = new StringBuffer("\n");
    for (String item : job.split("; "))
    {
      int eq = item.indexOf('=');
      s.append("  ").append(eq < 0 ? item : item.substring(0, eq) + ": " + item.substring(eq + 1)).append('\n');
    }
    return s.toString();
  }

  static String text(Object v)
  {
    if (v instanceof boolean[])
    {
      StringBuffer s = new StringBuffer();
      for (boolean b : (boolean[])v) s.append(b ? '1' : '0');
      return s.toString();
    }
    if (v instanceof Object[])
    {
      StringBuffer s = new StringBuffer();
      for (Object o : (Object[])v) s.append(s.length() == 0 ? "" : ", ").append(text(o));
      return s.toString();
    }
    if (v instanceof long[])
    {
      StringBuffer s = new StringBuffer();
      for (long o : (long[])v) s.append(s.length() == 0 ? "" : ", ").append(o);
      return s.toString();
    }
    return String.valueOf(v);
  }

  /** The name of a BACnet event state. */
  public static String eventState(int s)
  {
    String[] names = { "normal", "fault", "offnormal", "highLimit", "lowLimit", "lifeSafetyAlarm" };
    return s >= 0 && s < names.length ? names[s] : String.valueOf(s);
  }
}
