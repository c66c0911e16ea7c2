// Stands in for a part this project does not ship: the oBIX toolkit (obix).
package obix;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * Abstime is the oBIX "abstime" value: an instant (ISO 8601 with its offset)
 * and the time zone it is told in ("tz").
 */
public class Abstime
  extends Val
{
  public Abstime() {}

  public Abstime(long millis) { this.millis = millis; }

  public Abstime(String name, long millis) { super(name); this.millis = millis; }

  public String getElement() { return "abstime"; }

  public long getMillis() { return millis; }
  public void set(long millis) { this.millis = millis; }

  /** The zone of "tz", else of the offset the value was written with, else this host's. */
  public TimeZone getTimeZone()
  {
    if (tz != null) return TimeZone.getTimeZone(tz);
    if (offset != null) return TimeZone.getTimeZone(ZoneId.of(offset.getId().equals("Z") ? "UTC" : "GMT" + offset.getId()));
    return TimeZone.getDefault();
  }

  public String getTz() { return tz; }
  public void setTz(String tz) { this.tz = tz; }

  public String encodeVal()
  {
    ZoneId zone = ZoneOffset.UTC;
    try { if (tz != null) zone = ZoneId.of(tz); }
    catch (Exception e) { /* an unknown zone: told in UTC */ }
    return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(zone).toOffsetDateTime());
  }

  /**
   * An ISO 8601 time with its offset, optionally followed by the id of its zone in brackets
   * ("[America/New_York]"), which becomes "tz" when none is set and the id is a zone's.
   */
  public void decodeVal(String val)
  {
    String v = val.trim();
    int bracket = v.indexOf('[');
    if (bracket > 0 && v.endsWith("]"))
    {
      String id = v.substring(bracket + 1, v.length() - 1);
      v = v.substring(0, bracket);
      try { if (tz == null) tz = ZoneId.of(id).getId(); }
      catch (Exception e) { /* not a zone's id: the offset tells the time */ }
    }
    OffsetDateTime t = OffsetDateTime.parse(v);
    millis = t.toInstant().toEpochMilli();
    offset = t.getOffset();
  }

  private long millis;
  private String tz;
  private ZoneOffset offset;
}
