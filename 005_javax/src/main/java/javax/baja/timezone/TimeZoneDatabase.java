package javax.baja.timezone;

import java.time.zone.ZoneRulesProvider;
import java.util.Set;
import java.util.TreeSet;

import com.tridium.timezone.TimeZoneDatabaseManifest;

import javax.baja.xml.XElem;

/**
 * TimeZoneDatabase answers which time zone ids are known. The zone
 * data is the Java runtime's time zone database (java.time).
 */
public final class TimeZoneDatabase
{

  /**
   * Is the id a zone of the database, for example "America/New_York"?
   */
  public static boolean isZoneIdSupported(String id)
  {
    // A TreeSet with natural ordering throws on null, so null is answered here.
    if (id == null) return false;
    return getZoneIds().contains(id);
  }

  /**
   * The manifest of the database: an "htzdb" document listing every
   * zone id of the Java runtime's database.
   */
  public static synchronized TimeZoneDatabaseManifest getManifest()
  {
    // The manifest is built once under the class lock; later calls return the same instance.
    if (manifest == null)
    {
      XElem root = new XElem("htzdb");
      root.setAttr("source", "java.time");
      TimeZoneDatabaseManifest m = TimeZoneDatabaseManifest.make(root);
      for (String id : getZoneIds())
        m.addZoneId(id);
      manifest = m;
    }
    return manifest;
  }

  /**
   * The ids of every zone of the database, sorted.
   */
  public static String[] getAllSupportedZoneIds()
  {
    // Each call returns a new array in sorted order.
    return getZoneIds().toArray(new String[0]);
  }

  /**
   * The time zone of the id (see BTimeZone.getTimeZone).
   */
  public static BTimeZone getTimeZone(String id)
  {
    return BTimeZone.getTimeZone(id);
  }

  private static synchronized Set<String> getZoneIds()
  {
    // The provider's ids are copied once into a sorted set; zones registered with the provider
    // later are not seen.
    if (zoneIds == null) zoneIds = new TreeSet<String>(ZoneRulesProvider.getAvailableZoneIds());
    return zoneIds;
  }

  private TimeZoneDatabase() {}

  private static Set<String> zoneIds;
  private static TimeZoneDatabaseManifest manifest;
}
