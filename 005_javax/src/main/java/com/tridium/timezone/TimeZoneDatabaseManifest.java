/*
 * Holds a time zone database manifest as an XML element tree and reads and edits its root
 * attributes and its list of zone ids. The factory methods accept either an htzdb document, which
 * is kept whole, or a timezonedb document, from which a new htzdb manifest is built. The root
 * element is what write() serialises. A sorted id-to-element map mirrors the root's zone children,
 * so addZoneId and removeZoneId must update both together. The parsed Version is cached until
 * setVersion replaces it.
 */
package com.tridium.timezone;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;
import javax.baja.xml.XWriter;

/**
 * <p>TimeZoneDatabaseManifest is an in-memory representation of the XML time zone database manifest document.  It has utilities for both reading and writing
 * the manifest and for making select modifications while manipulating it in memory.</p>
 *
 */
public class TimeZoneDatabaseManifest
{
  public static TimeZoneDatabaseManifest make(InputStream in)
    throws Exception
  {
    // Any parse failure propagates as an exception. A root that is neither htzdb nor timezonedb is
    // rejected by make(XElem).
    return make(XParser.make(in).parse(true));
  }

  public void write(OutputStream out)
    throws IOException
  {
    XWriter x = new XWriter(out);
    rootElem.write(x);
    // The flush pushes the written XML through to out. The method never closes out, so the caller
    // still owns the stream.
    x.flush();
  }

  public String getSource()
  {
    return rootElem.get("source", null);
  }

  public void setSource(String source)
  {
    rootElem.setAttr("source", source);
  }

  public String getDescription()
  {
    return rootElem.get("description", null);
  }

  public void setDescription(String description)
  {
    rootElem.setAttr("description", description);
  }

  public String getVendor()
  {
    return rootElem.get("vendor", "");
  }

  public void setVendor(String vendor)
  {
    rootElem.setAttr("vendor", vendor);
  }

  public Version getVersion()
  {
    // The version attribute is parsed at most once and then cached. setVersion keeps the cache and
    // the attribute in step.
    if (version == null)
      version = new Version(rootElem.get("version", ""));

    return version;
  }

  public void setVersion(Version version)
  {
    // The cache and the attribute are both updated, so later getVersion() and write() calls agree.
    this.version = version;

    rootElem.setAttr("version", version.toString());
  }

  public int getMinYear()
  {
    // When the minYear attribute is absent, 1995 is returned.
    return rootElem.geti("minYear", 1995);
  }

  public void setMinYear(int year)
  {
    rootElem.setAttr("minYear", String.valueOf(year));
  }

  public int getMaxYear()
  {
    // When the maxYear attribute is absent, 2015 is returned.
    return rootElem.geti("maxYear", 2015);
  }

  public void setMaxYear(int year)
  {
    rootElem.setAttr("maxYear", String.valueOf(year));
  }

  public String[] getZoneIds()
  {
    // The map is a TreeMap, so the ids come back sorted in natural String order, not in document
    // order.
    String[] ids = new String[zoneElemsById.size()];
    zoneElemsById.keySet().toArray(ids);

    return ids;
  }

  public boolean containsZoneId(String id)
  {
    return zoneElemsById.containsKey(id);
  }

  public void addZoneId(String id)
  {
    // Adding an id that is already present does nothing, which keeps each id to one map entry.
    if (containsZoneId(id))
      return;

    // The new zone element carries only an id attribute. It is appended after the root's existing
    // content.
    XElem zoneElem = new XElem("zone");
    zoneElem.setAttr("id", id);

    rootElem.addContent(zoneElem);

    zoneElemsById.put(id, zoneElem);
  }

  public void removeZoneId(String id)
  {
    XElem zoneElem = (XElem)zoneElemsById.get(id);

    // Removing an unknown id does nothing. If the parsed document repeated an id, only the element
    // kept in the map (the last one) is removed.
    if (zoneElem != null)
    {
      rootElem.removeContent(zoneElem);
      zoneElemsById.remove(id);
    }
  }

  private final void initVersion()
  {
    version = null;
  }

  private TimeZoneDatabaseManifest(XElem rootElem)
  {
    initVersion();

    this.rootElem        = rootElem.copy();
    this.zoneElemsById   = new TreeMap();

    // The index is built from the children of the stored root, so edits through the map's elements
    // show up in write(). A repeated id keeps the last element.
    XElem[] zoneElems = this.rootElem.elems("zone");
    for (int i = 0; i < zoneElems.length; i++)
      zoneElemsById.put(zoneElems[i].get("id"), zoneElems[i]);
  }

  public static TimeZoneDatabaseManifest make(XElem rootElem)
  {
    if (rootElem.name().equals("htzdb"))
    {
      return new TimeZoneDatabaseManifest(rootElem);
    }
    else if (rootElem.name().equals("timezonedb")) // Build an htzdb manifest from a timezonedb document
    {                                              // NOTE: we do not copy any zone configuration
      // The fresh htzdb root has no zones yet. The constructor's index starts empty and is filled
      // by addZoneId below.
      TimeZoneDatabaseManifest manifest = new TimeZoneDatabaseManifest(new XElem("htzdb"));

      XElem configElem = rootElem.elem("config");
      // The year limits fall back to 1995 and 2015 when config lacks them, which matches the
      // getter defaults.
      manifest.setMinYear(configElem.geti("minYear", 1995));
      manifest.setMaxYear(configElem.geti("maxYear", 2015));

      XElem[] zoneElems = rootElem.elem("timezones").elems("zone");
      for (int i = 0; i < zoneElems.length; i++)
        manifest.addZoneId(zoneElems[i].get("id"));

      return manifest;
    }

    throw new IllegalArgumentException("not a valid time zone database manifest");
  }

  /**
   * This root is the tree that write() outputs and that every setter changes.
   */
  private XElem rootElem;
  /**
   * Maps each zone id to its zone element inside rootElem.
   */
  private Map zoneElemsById;
  /**
   * Null means the version attribute has not been parsed yet.
   */
  private Version version;
}
