package com.tridium.install.installable;

import java.io.OutputStream;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BPart;

import javax.baja.file.BFileSystem;
import javax.baja.file.FilePath;
import javax.baja.nre.util.Array;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;

/**
 * BundleManifest is the XML manifest of an installable bundle (META-INF/dist.xml of a
 * distribution): its name, version, description, where and when it was built, the parts it
 * needs (dependency), must not meet (exclusion) and brings (provides), and the folders and
 * files it carries. Everything is kept as the attributes and elements of its root element.
 * Entry paths are relative to the home ("!lib/x" is "lib/x", a station's "^config.bog" is
 * "stations/&lt;station&gt;/config.bog"), or absolute local paths without the leading slash
 * when the manifest uses absolute element paths.
 */
public abstract class BundleManifest
{
  protected BundleManifest()
  {
    // The root is named "dist", which is the name the reading constructor requires.
    rootElem = new XElem("dist");
  }

  protected BundleManifest(XElem rootElem)
    throws Exception
  {
    // Any other root element is rejected, so attributes are never read from a document that is not
    // a manifest.
    if (!rootElem.name().equals("dist")) throw new Exception("Not a distribution manifest: <" + rootElem.name() + ">");
    this.rootElem = rootElem;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getInstallableName() { return rootElem.get("name", ""); }
  public void setInstallableName(String name) { rootElem.setAttr("name", name); }

  /**
   * A missing version attribute reads as "0".
   */
  public BVersion getInstallableVersion() { return version(rootElem, "version"); }
  public void setInstallableVersion(BVersion v) { rootElem.setAttr("version", v.encodeToString()); }

  public String getDescription() { return rootElem.get("description", ""); }
  public void setDescription(String s) { rootElem.setAttr("description", s); }

  public void setBuildDate(BAbsTime t) { rootElem.setAttr("buildDate", t.encodeToString()); }
  public void setBuildHost(String s) { rootElem.setAttr("buildHost", s); }

  /**
   * A missing attribute reads as false.
   */
  public boolean useAbsoluteElementPaths() { return rootElem.getb("absoluteElementPaths", false); }
  public void setUseAbsoluteElementPaths(boolean b) { rootElem.setAttr("absoluteElementPaths", String.valueOf(b)); }

////////////////////////////////////////////////////////////////
// Parts
////////////////////////////////////////////////////////////////

  public void addDependency(BDependency d) { rootElem.addContent(toXml("dependency", d)); }
  public BDependency[] getDependencies() { return dependencies("dependency"); }

  public void addExclusion(BDependency d) { rootElem.addContent(toXml("exclusion", d)); }
  public BDependency[] getExclusions() { return dependencies("exclusion"); }

  /** The parts that installing the bundle brings, made as their types say. */
  public BPart[] getProvidedParts(Context cx)
  {
    // Parts are returned in document order.
    XElem[] x = rootElem.elems("provides");
    BPart[] parts = new BPart[x.length];
    for (int i=0; i<x.length; ++i)
    {
      // The type attribute must name a BPart type; the cast fails for any other type.
      parts[i] = (BPart)Sys.getType(x[i].get("type")).getInstance();
      parts[i].setPartName(x[i].get("name"));
      parts[i].setVersion(version(x[i], "version"));
    }
    return parts;
  }

  private BDependency[] dependencies(String name)
  {
    // A missing relation reads as atLeast. A missing type reads as "", which the local registry
    // treats as matching any part type.
    XElem[] x = rootElem.elems(name);
    Array acc = new Array(BDependency.class);
    for (int i=0; i<x.length; ++i)
      acc.add(new BDependency(x[i].get("name"), version(x[i], "version"),
        BVersionRelation.make(x[i].get("relation", "atLeast")), x[i].get("type", "")));
    return (BDependency[])acc.trim();
  }

  /**
   * Writes the same four attributes that dependencies() reads back, so written dependencies read
   * back the same.
   */
  private static XElem toXml(String name, BDependency d)
  {
    XElem e = new XElem(name);
    e.addAttr("name", d.getPartName());
    e.addAttr("version", d.getVersion().encodeToString());
    e.addAttr("relation", d.getVersionRelation().getTag());
    e.addAttr("type", d.getPartTypeSpec());
    return e;
  }

  private static BVersion version(XElem x, String attr)
  {
    try
    {
      // A missing attribute decodes "0". A malformed one becomes an IllegalArgumentException
      // carrying the decoder's message.
      return (BVersion)BVersion.DEFAULT.decodeFromString(x.get(attr, "0"));
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

////////////////////////////////////////////////////////////////
// Contents
////////////////////////////////////////////////////////////////

  /** A folder of the bundle; restart tells that installing it restarts the station. */
  public void addDir(String path, boolean restart)
  {
    rootElem.addContent(new XElem("dir").addAttr("path", path).addAttr("restart", String.valueOf(restart)));
  }

  /** A folder of the bundle to copy to the depth given (-1: all), recursively or not. */
  public void addDir(String path, int depth, boolean recurse)
  {
    // This form has no restart attribute; the other addDir form has no depth or recurse.
    rootElem.addContent(new XElem("dir").addAttr("path", path).addAttr("depth", String.valueOf(depth))
      .addAttr("recurse", String.valueOf(recurse)));
  }

  /** A single file of the bundle with its install flags. */
  public void addFile(String path, int flags)
  {
    rootElem.addContent(new XElem("file").addAttr("path", path).addAttr("flags", String.valueOf(flags)));
  }

  /** The path of a home file normalized for this platform: as it is. */
  public FilePath getNormalFilePath(FilePath path) { return path; }

  public String getEntryPath(FilePath path) { return getEntryPath(path, null); }

  /** The bundle entry of a file; a file of the station home goes under the station's folder. */
  public String getEntryPath(FilePath path, String stationName)
  {
    String body = path.getBody();
    String entry;
    // The leading slashes are stripped, so the entry is always relative to the home.
    if (path.isSysHomeAbsolute()) entry = strip(body.substring(1));
    else if (path.isStationHomeAbsolute())
    {
      // The one-argument getEntryPath always ends here for station files.
      if (stationName == null) throw new IllegalArgumentException("Station file without station: " + path);
      String rest = strip(body.substring(1));
      // The station home itself ("^") gives "stations/<station>", with no trailing slash.
      entry = "stations/" + stationName + (rest.length() == 0 ? "" : "/" + rest);
    }
    else entry = strip(body);
    // Local absolute paths keep their relative form, stripped of leading slashes, even when
    // absolute element paths are used.
    if (!useAbsoluteElementPaths() || path.isLocalAbsolute()) return entry;
    // Backslashes become slashes and the leading slash is removed: "/opt/h/lib/y" gives
    // "opt/h/lib/y", and "C:\h\lib\y" gives "C:/h/lib/y".
    return strip(BFileSystem.INSTANCE.pathToLocalFile(new FilePath("!" + entry)).getAbsolutePath().replace('\\', '/'));
  }

  private static String strip(String s)
  {
    while (s.startsWith("/")) s = s.substring(1);
    return s;
  }

  /** Writes the manifest as XML; the stream stays open. */
  public void write(OutputStream out)
  {
    rootElem.write(out);
  }

  protected XElem rootElem;
}
