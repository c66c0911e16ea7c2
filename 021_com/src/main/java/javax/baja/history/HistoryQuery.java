package javax.baja.history;

import java.util.StringTokenizer;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdQueryList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;

/**
 * HistoryQuery is the body of a "history:" ord:
 * <pre>
 *   history:                       the space
 *   history:/device                a device
 *   history:/device/name           a history ("^" as device: the local station)
 *   history:/device/name?start=...;end=...   a time range (encoded absolute times)
 *   history:/device/name?period=last24Hours  a period ending now (today, yesterday,
 *                                            last24Hours, last7Days, all)
 *   history:/device/name?delta=true          only records not yet read
 *   history://folder/sub           a history folder path
 * </pre>
 */
public class HistoryQuery
  implements OrdQuery
{
  public HistoryQuery(String scheme, String body)
  {
    this.scheme = scheme;
    this.body = body;
    // Parsed once here; a bad start or end time throws IllegalArgumentException from the
    // constructor.
    parse(body);
  }

  public HistoryQuery(String body)
  {
    this("history", body);
  }

  private void parse(String body)
  {
    String path = body;
    int q = body.indexOf('?');
    if (q >= 0)
    {
      path = body.substring(0, q);
      // Parameters may be split by ";" or "&"; "?start=X&delta" sets both start and delta.
      StringTokenizer st = new StringTokenizer(body.substring(q + 1), ";&");
      while (st.hasMoreTokens())
      {
        String p = st.nextToken();
        int eq = p.indexOf('=');
        String name = eq < 0 ? p : p.substring(0, eq);
        // A name without "=" counts as "true", so "?delta" turns delta on.
        String val = eq < 0 ? "true" : p.substring(eq + 1);
        // Unknown names are ignored; a repeated name keeps its last value.
        if (name.equals("start")) start = time(val);
        else if (name.equals("end")) end = time(val);
        else if (name.equals("period")) period = val;
        else if (name.equals("delta")) delta = val.equals("true");
      }
    }

    // A folder query sets no device or history name; "//" alone is the empty root path, "//a/b"
    // gives {"a", "b"}.
    if (path.startsWith("//"))
    {
      String rest = path.substring(2);
      folderPath = rest.length() == 0 ? new String[0] : rest.split("/");
      return;
    }
    if (path.startsWith("/")) path = path.substring(1);
    // An empty path is a space query: device and history stay null.
    if (path.length() == 0) return;
    int slash = path.indexOf('/');
    if (slash < 0) deviceName = path;
    else
    {
      deviceName = path.substring(0, slash);
      // Everything after the first slash is the history name, so "/dev/a/b" names history "a/b";
      // "/dev/" is a device query.
      historyName = path.substring(slash + 1);
      if (historyName.length() == 0) historyName = null;
    }
  }

  private static BAbsTime time(String s)
  {
    try
    {
      return BAbsTime.make(s);
    }
    catch (java.io.IOException e)
    {
      throw new IllegalArgumentException("Invalid time \"" + s + "\" in history query");
    }
  }

////////////////////////////////////////////////////////////////
// Kind of query
////////////////////////////////////////////////////////////////

  public boolean isHistoryFolderQuery() { return folderPath != null; }
  /**
   * The four kinds exclude each other; a folder query is never a space, device or history query.
   */
  public boolean isSpaceQuery() { return folderPath == null && deviceName == null; }
  public boolean isDeviceQuery() { return folderPath == null && deviceName != null && historyName == null; }
  public boolean isHistoryQuery() { return folderPath == null && historyName != null; }

  public String[] getHistoryFolderPath() { return folderPath; }
  public String getDeviceName() { return deviceName; }
  public String getHistoryName() { return historyName; }

  public BHistoryId getHistoryId()
  {
    if (!isHistoryQuery()) return null;
    return BHistoryId.make(deviceName, historyName);
  }

  public boolean isDelta() { return delta; }

////////////////////////////////////////////////////////////////
// Time range
////////////////////////////////////////////////////////////////

  public boolean hasTimeRange() { return start != null || end != null || period != null; }

  /**
   * Start of the range relative to now, or null if open.
   */
  public BAbsTime getStartTime(BAbsTime now)
  {
    // An explicit start wins over period; "?start=X;period=today" starts at X and ends now.
    if (start != null) return start;
    if (period == null) return null;
    // Midnight is built in now's time zone, so "today" and "yesterday" follow local days.
    BAbsTime midnight = BAbsTime.make(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0, 0, now.getTimeZone());
    if (period.equals("today")) return midnight;
    // With now at 14:30, yesterday runs from the previous midnight minus 24 hours up to today's
    // midnight, while last24Hours starts at 14:30 the day before.
    if (period.equals("yesterday")) return midnight.subtract(BRelTime.makeHours(24));
    if (period.equals("last24Hours")) return now.subtract(BRelTime.makeHours(24));
    if (period.equals("last7Days")) return now.subtract(BRelTime.makeHours(24 * 7));
    // "all" and any unknown period leave the start open.
    return null;
  }

  /**
   * End of the range relative to now, or null if open.
   */
  public BAbsTime getEndTime(BAbsTime now)
  {
    if (end != null) return end;
    // "all" leaves the end open; an unknown period still ends now.
    if (period == null || period.equals("all")) return null;
    if (period.equals("yesterday"))
      return BAbsTime.make(now.getYear(), now.getMonth(), now.getDay(), 0, 0, 0, 0, now.getTimeZone());
    return now;
  }

////////////////////////////////////////////////////////////////
// OrdQuery
////////////////////////////////////////////////////////////////

  public String getScheme() { return scheme; }
  public String getBody() { return body; }
  public boolean isHost() { return false; }
  public boolean isSession() { return false; }

  public void normalize(OrdQueryList list, int index)
  {
    // a history query replaces any query of the same scheme before it
    if (index > 0 && list.get(index - 1).getScheme().equals(scheme)) list.remove(index - 1);
  }

  public String toString() { return scheme + ":" + body; }

  private final String scheme;
  private final String body;
  private String[] folderPath;
  private String deviceName;
  private String historyName;
  private BAbsTime start;
  private BAbsTime end;
  private String period;
  private boolean delta;
}
