package javax.baja.timezone;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import com.tridium.timezone.HistoricalDstRule;
import com.tridium.timezone.HistoricalTimeZone;
import com.tridium.timezone.HistoricalTimeZoneEra;

import javax.baja.data.BIDataValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTimeZone is a time zone: an id, display names, the standard offset
 * from UTC and the daylight saving rules.
 * <p>
 * A zone is either one of the database (the Java runtime's zone data,
 * found by id through getTimeZone), or defined here by its offset, daylight
 * adjustment and start and end DstRules. A defined zone with neither rule
 * (or no adjustment) has no daylight saving time; with only a start rule
 * daylight time runs to the end of the year, with only an end rule it runs
 * from the start of the year.
 * <p>
 * make() keeps a cache by id: it gives the cached zone when that is equal
 * to the requested one, else caches the new one. makeIgnoringCache()
 * neither reads nor changes the cache.
 * <p>
 * String encoding: a database zone is its id, "America/New_York"; a defined
 * zone is its fields joined by ';': id, name, short name, daylight name,
 * daylight short name, offset millis, adjustment millis, start rule and end
 * rule ("-" for none), for example
 * "X;Ex;EX;Ex Daylight;EXD;-18000000;3600000;weekday,march,0,2,sunday,7200000,wall;...".
 * <p>
 * (This class declares no anonymous classes: the name BTimeZone$1 is
 * taken by a class of its own in this package.)
 */
public final class BTimeZone
  extends BSimple
  implements BIDataValue
{

////////////////////////////////////////////////////////////////
// Factory
////////////////////////////////////////////////////////////////

  /**
   * A zone of fixed offset through the cache.
   */
  public static BTimeZone make(String id, int utcOffset)
  {
    // Built first and then cached, so an equal zone already cached is returned in place of the new
    // one.
    return cache(makeIgnoringCache(id, utcOffset));
  }

  /**
   * A defined zone through the cache.
   */
  public static BTimeZone make(String id, String name, String shortName,
                               String dstName, String dstShortName,
                               int utcOffset, int daylightAdjustment,
                               DstRule startRule, DstRule endRule)
  {
    return cache(makeIgnoringCache(id, name, shortName, dstName, dstShortName,
                                   utcOffset, daylightAdjustment, startRule, endRule));
  }

  /**
   * A zone of fixed offset, not cached.
   */
  public static BTimeZone makeIgnoringCache(String id, int utcOffset)
  {
    // Empty names, no adjustment and no rules: toJava makes a SimpleTimeZone of the offset alone.
    return makeIgnoringCache(id, "", "", "", "", utcOffset, 0, null, null);
  }

  /**
   * A defined zone, not cached.
   */
  public static BTimeZone makeIgnoringCache(String id, String name, String shortName,
                                            String dstName, String dstShortName,
                                            int utcOffset, int daylightAdjustment,
                                            DstRule startRule, DstRule endRule)
  {
    // The id is the cache key and the whole string form of a database zone, so it cannot be empty.
    if (id == null || id.length() == 0) throw new IllegalArgumentException("Time zone id required");
    // database is false here, so even an id the database knows is encoded with all nine fields.
    return new BTimeZone(id, name, shortName, dstName, dstShortName, utcOffset,
                         daylightAdjustment, startRule, endRule,
                         toJava(id, utcOffset, daylightAdjustment, startRule, endRule), false);
  }

  /**
   * The zone of the id: the cached one, else the database's, else null.
   */
  public static BTimeZone getTimeZone(String id)
  {
    // The lock covers both lookup and insert, so two threads asking for one id get the same
    // instance.
    synchronized (Cache.byId)
    {
      BTimeZone tz = (BTimeZone)Cache.byId.get(id);
      if (tz != null) return tz;
      // Unknown ids are not cached; each miss asks the database again.
      if (!TimeZoneDatabase.isZoneIdSupported(id)) return null;
      tz = fromDatabase(id);
      Cache.byId.put(id, tz);
      return tz;
    }
  }

  /**
   * The zone of the Java runtime's default time zone; a default whose
   * id is not in the database (a custom "GMT+05:00") gives a zone of its
   * fixed offset.
   */
  public static BTimeZone getLocal()
  {
    // The default zone is read on every call, so a change of TimeZone.setDefault is seen on the
    // next one; local only saves the lookup while the id is unchanged.
    String id = TimeZone.getDefault().getID();
    BTimeZone tz = local;
    if (tz != null && tz.id.equals(id)) return tz;
    tz = getTimeZone(id);
    // Only the raw offset is taken, so any daylight saving of such a custom default is dropped;
    // the zone is held in local, not the cache.
    if (tz == null) tz = makeIgnoringCache(id, TimeZone.getDefault().getRawOffset());
    // local is volatile, so other threads see the zone whole; a race only computes it twice.
    local = tz;
    return tz;
  }

  /**
   * A Java time zone of UTC.
   */
  public static TimeZone getJavaUTCInstance()
  {
    return TimeZone.getTimeZone("UTC");
  }

  private static BTimeZone fromDatabase(String id)
  {
    TimeZone jtz = TimeZone.getTimeZone(id);
    // A database zone stores its raw offset and DST savings but no rules; its times come from the
    // Java zone.
    return new BTimeZone(id, "", "", "", "", jtz.getRawOffset(), jtz.getDSTSavings(), null, null, jtz, true);
  }

  private static BTimeZone cache(BTimeZone tz)
  {
    synchronized (Cache.byId)
    {
      BTimeZone old = (BTimeZone)Cache.byId.get(tz.id);
      // An equal cached zone wins, so callers building the same zone share one instance; a
      // different zone under the same id replaces the cached one, and getTimeZone returns it from
      // then on.
      if (old != null && old.equals(tz)) return old;
      Cache.byId.put(tz.id, tz);
      return tz;
    }
  }

  /**
   * The Java zone of the offset and rules.
   */
  private static TimeZone toJava(String id, int utcOffset, int daylight, DstRule start, DstRule end)
  {
    // No adjustment, or no rule at all, means no daylight time: a fixed offset.
    if (daylight == 0 || (start == null && end == null)) return new SimpleTimeZone(utcOffset, id);

    // Without a start rule daylight time begins at 0:00 wall time on January 1; dayOfWeek 0 makes
    // day 1 an exact day of month. Month ordinals go straight to Java, so they must run 0 for
    // January to 11 for December.
    int sm = 0, sd = 1, sdow = 0, st = 0, smode = SimpleTimeZone.WALL_TIME;
    if (start != null)
    {
      sm = start.month.getOrdinal(); sd = start.javaDayOfMonth(); sdow = start.javaDayOfWeek();
      st = start.javaTime(); smode = start.timeMode;
    }
    // Without an end rule it ends at 24:00 standard time on December 31 (86400000 ms is 24 h),
    // that is at the year's end.
    int em = 11, ed = 31, edow = 0, et = 24 * 60 * 60 * 1000, emode = SimpleTimeZone.STANDARD_TIME;
    if (end != null)
    {
      em = end.month.getOrdinal(); ed = end.javaDayOfMonth(); edow = end.javaDayOfWeek();
      et = end.javaTime(); emode = end.timeMode;
    }
    // daylight is the savings in millis, as 3600000 for one hour.
    return new SimpleTimeZone(utcOffset, id, sm, sd, sdow, st, smode, em, ed, edow, et, emode, daylight);
  }

  private BTimeZone(String id, String name, String shortName, String dstName, String dstShortName,
                    int utcOffset, int daylightAdjustment, DstRule startRule, DstRule endRule,
                    TimeZone javaTimeZone, boolean database)
  {
    this.id = id;
    // Null names become empty, so equals and encodeToString need no null checks.
    this.name = name == null ? "" : name;
    this.shortName = shortName == null ? "" : shortName;
    this.dstName = dstName == null ? "" : dstName;
    this.dstShortName = dstShortName == null ? "" : dstShortName;
    this.utcOffset = utcOffset;
    this.daylightAdjustment = daylightAdjustment;
    this.startRule = startRule;
    this.endRule = endRule;
    this.javaTimeZone = javaTimeZone;
    this.database = database;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public String getId() { return id; }

  /**
   * The offset from UTC at the instant, daylight saving included.
   */
  public int getUtcOffset(long millis) { return javaTimeZone.getOffset(millis); }

  public boolean inDaylightTime(long millis) { return javaTimeZone.inDaylightTime(new Date(millis)); }

  /**
   * The Java time zone of the same offsets and rules.
   */
  public TimeZone getJavaTimeZone() { return javaTimeZone; }

  /** The platform's support object of the zone: its java.util.TimeZone. */
  public Object tzSupport() { return javaTimeZone; }

  /**
   * The short name in force at the time (now when time is null): the
   * daylight or standard short name given, else the Java zone's name
   * for the context's language.
   */
  public String getShortDisplayName(BAbsTime time, Context cx)
  {
    // A null time means now, by the runtime's Clock.
    long millis = time == null ? Clock.millis() : time.getMillis();
    boolean dst = inDaylightTime(millis);
    String s = dst ? dstShortName : shortName;
    // A given short name always wins, for database zones too.
    if (s.length() > 0) return s;
    // A defined zone with no short name shows its daylight name during daylight time if it has
    // one, and its id otherwise.
    if (!database) return dst && dstName.length() > 0 ? dstName : id;
    return javaTimeZone.getDisplayName(dst, TimeZone.SHORT, locale(cx));
  }

  private static Locale locale(Context cx)
  {
    if (cx != null && cx.getLanguage() != null) return new Locale(cx.getLanguage());
    return Locale.getDefault();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return id.hashCode() ^ utcOffset; }

  public boolean equals(Object obj)
  {
    if (obj == this) return true;
    if (!(obj instanceof BTimeZone)) return false;
    BTimeZone that = (BTimeZone)obj;
    // Names and the database flag take part, so a defined zone under a database id is not equal to
    // the database zone; isEquivalent compares the time kept only.
    return id.equals(that.id) && database == that.database &&
           utcOffset == that.utcOffset && daylightAdjustment == that.daylightAdjustment &&
           same(startRule, that.startRule) && same(endRule, that.endRule) &&
           name.equals(that.name) && shortName.equals(that.shortName) &&
           dstName.equals(that.dstName) && dstShortName.equals(that.dstShortName);
  }

  /**
   * Does the zone keep the same time as this one: the same offset from UTC and the same
   * daylight saving (adjustment and rules), whatever its id and names?
   */
  public boolean isEquivalent(BTimeZone that)
  {
    if (that == null) return false;
    // Only when both come from the database are the Java rules compared; in any other pair the
    // stored offset, adjustment and rules are.
    if (database && that.database) return javaTimeZone.hasSameRules(that.javaTimeZone);
    return utcOffset == that.utcOffset && daylightAdjustment == that.daylightAdjustment &&
           same(startRule, that.startRule) && same(endRule, that.endRule);
  }

  /**
   * Null-safe equals: two nulls match, a null and a rule do not.
   */
  private static boolean same(Object a, Object b) { return a == null ? b == null : a.equals(b); }

  public String toString(Context cx) { return id; }

////////////////////////////////////////////////////////////////
// Encoding
////////////////////////////////////////////////////////////////

  public void encode(DataOutput out)
    throws IOException
  {
    // writeUTF caps the encoded form at 65535 bytes.
    out.writeUTF(encodeToString());
  }

  public BObject decode(DataInput in)
    throws IOException
  {
    return decodeFromString(in.readUTF());
  }

  public String encodeToString()
    throws IOException
  {
    // A database zone is written as its id alone, so reading it back needs that id in the reader's
    // database.
    if (database) return id;
    StringBuffer s = new StringBuffer();
    s.append(id).append(';').append(name).append(';').append(shortName).append(';')
     .append(dstName).append(';').append(dstShortName).append(';')
     .append(utcOffset).append(';').append(daylightAdjustment).append(';')
     .append(startRule == null ? "-" : startRule.encodeToString()).append(';')
     .append(endRule == null ? "-" : endRule.encodeToString());
    return s.toString();
  }

  public BObject decodeFromString(String s)
    throws IOException
  {
    // A string without ';' is a database id. The id and names of a defined zone must hold no ';',
    // or the field count is off and decoding fails.
    if (s.indexOf(';') < 0)
    {
      BTimeZone tz = getTimeZone(s);
      if (tz == null) throw new IOException("Unknown time zone: " + s);
      return tz;
    }
    try
    {
      // Example: "X;;;;;0;0;-;-" splits into nine fields: id X, four empty names, offset 0,
      // adjustment 0 and no rules.
      String[] f = s.split(";", -1);
      if (f.length != 9) throw new IllegalArgumentException("Expected 9 fields");
      // Decoded zones go through the cache, so decoding a zone equal to a cached one returns that
      // instance.
      return make(f[0], f[1], f[2], f[3], f[4], Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                  f[7].equals("-") ? null : DstRule.decode(f[7]),
                  f[8].equals("-") ? null : DstRule.decode(f[8]));
    }
    catch (RuntimeException e)
    {
      // Bad numbers, rules and field counts all surface as IOException, so decode throws nothing
      // else.
      throw new IOException("Invalid time zone: " + s + " (" + e + ")");
    }
  }

////////////////////////////////////////////////////////////////
// Framework
////////////////////////////////////////////////////////////////

  /**
   * Framework access. id 1102: the zone (not cached) of the first era
   * of a HistoricalTimeZone, with that era's offset, rules and short names.
   */
  public final Object fw(int x, Object a, Object b, Object c, Object d)
  {
    // Every other id goes to the superclass.
    if (x == 1102) return fromHistorical((HistoricalTimeZone)a);
    return super.fw(x, a, b, c, d);
  }

  private static BTimeZone fromHistorical(HistoricalTimeZone htz)
  {
    String zoneId = htz.getHistoricalTimeZoneName();
    HistoricalTimeZoneEra era = htz.getFirstEra();
    // A zone with no eras becomes a fixed zone of offset 0 under its name.
    if (era == null) return makeIgnoringCache(zoneId, 0);
    HistoricalDstRule start = era.getStartRule();
    HistoricalDstRule end = era.getEndRule();
    String std = era.getShortName(false);
    // Unless both rules are present the era is taken as having no daylight saving, even when one
    // rule exists.
    if (start == null || end == null)
      return makeIgnoringCache(zoneId, "", std, "", "", era.getActiveUtcOffsetMillis(), 0, null, null);
    return makeIgnoringCache(zoneId, "", std, "", era.getShortName(true),
                             era.getActiveUtcOffsetMillis(), start.getDaylightAdjMillis(),
                             (DstRule)DstRule.fw(1103, start), (DstRule)DstRule.fw(1103, end));
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  /**
   * The cache lives in its own class so that it is ready even while
   * BTimeZone itself is being initialized (booting can run from there).
   */
  private static final class Cache
  {
    static final HashMap byId = new HashMap();
  }

  /**
   * The zone last returned by getLocal, reused while the default id stays the same.
   */
  private static volatile BTimeZone local;

  /**
   * UTC comes from the database and is cached under "UTC"; GMT is a defined zone of offset 0, so
   * it encodes with all its fields.
   */
  public static final BTimeZone UTC = getTimeZone("UTC");
  public static final BTimeZone GMT = make("GMT", 0);
  /**
   * The same instance as UTC.
   */
  public static final BTimeZone DEFAULT = UTC;
  /** The unset zone (id "null", no offset). */
  public static final BTimeZone NULL = makeIgnoringCache("null", 0);
  /**
   * NULL is not cached, yet any zone whose id is "null" counts as null here.
   */
  public boolean isNull() { return id.equals("null"); }
  public static final Type TYPE = Sys.loadType(BTimeZone.class);

  private final String id;
  private final String name;
  private final String shortName;
  private final String dstName;
  private final String dstShortName;
  private final int utcOffset;
  private final int daylightAdjustment;
  private final DstRule startRule;
  private final DstRule endRule;
  private final TimeZone javaTimeZone;
  private final boolean database;
}
