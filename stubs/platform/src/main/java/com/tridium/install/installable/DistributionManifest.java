// Stands in for a part this project does not ship (the platform daemon and installation model).
package com.tridium.install.installable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;

import com.tridium.install.BDependency;
import com.tridium.install.BVersion;
import com.tridium.install.part.BOsPart;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BModuleContent;

import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * DistributionManifest describes a distribution archive (META-INF/dist.xml): its name and
 * version, when and where it was built, the host it was made on, what installing it needs
 * (dependencies, reboot, no running station) and the folders and files it carries. Entry
 * paths in the archive are relative to the home: "!lib/x" is stored as "lib/x", a station's
 * "^config.bog" as "stations/&lt;station&gt;/config.bog".
 */
public class DistributionManifest
{
  public static DistributionManifest make() { return new DistributionManifest(); }

  /**
   * Read a manifest that write() wrote.
   */
  public static DistributionManifest make(InputStream in)
    throws Exception
  {
    XElem x = XParser.make(in).parse();
    if (!x.name().equals("dist")) throw new IOException("Not a distribution manifest: <" + x.name() + ">");
    DistributionManifest m = new DistributionManifest();
    m.installableName = x.get("name", "");
    m.installableVersion = (BVersion)BVersion.DEFAULT.decodeFromString(x.get("version", "0"));
    m.description = x.get("description", "");
    m.buildHost = x.get("buildHost", "");
    m.hostId = x.get("hostId", "");
    m.rebootRequired = x.get("rebootRequired", "false").equals("true");
    m.noRunningApp = x.get("noRunningApp", "false").equals("true");
    m.isStandalone = x.get("standalone", "false").equals("true");
    XElem[] deps = x.elems("dependency");
    for (int i=0; i<deps.length; ++i)
      m.dependencies.add(new BDependency(deps[i].get("name"),
        (BVersion)BVersion.DEFAULT.decodeFromString(deps[i].get("version")),
        BVersionRelation.make(deps[i].get("relation")), deps[i].get("type", "")));
    XElem[] dirs = x.elems("dir");
    for (int i=0; i<dirs.length; ++i) m.dirs.add(dirs[i]);
    XElem[] files = x.elems("file");
    for (int i=0; i<files.length; ++i) m.files.add(files[i]);
    return m;
  }

////////////////////////////////////////////////////////////////
// Properties
////////////////////////////////////////////////////////////////

  public String getInstallableName() { return installableName; }
  public void setInstallableName(String s) { installableName = s; }
  public BVersion getInstallableVersion() { return installableVersion; }
  public void setInstallableVersion(BVersion v) { installableVersion = v; }
  public void setBuildDate(BAbsTime t) { buildDate = t; }
  public void setBuildHost(String s) { buildHost = s; }
  public void setRebootRequired(boolean b) { rebootRequired = b; }
  public void setNoRunningApp(boolean b) { noRunningApp = b; }
  public void setUpdateModuleContent(BModuleContent c) { moduleContent = c; }
  public void setTargetOs(BOsPart os) { targetOs = os.isNull() ? "" : os.getPartName(); }
  public void setHostId(String s) { hostId = s; }
  public void setNewOsTimeZone(BTimeZone tz) { timeZone = tz.getId(); }
  public String getDescription() { return description; }
  public void setDescription(String s) { description = s; }
  public void setIsStandalone(boolean b) { isStandalone = b; }

  /**
   * The platform configuration bog carried by the archive.
   */
  public void setPlatformBog(BIFile bog, boolean required)
  {
    platformBog = getEntryPath(bog.getFilePath());
    platformBogRequired = required;
  }

  /**
   * The network settings of the daemon's host.
   */
  public void setDaemonTcpIpSettings(BDaemonSession session)
  {
    tcpIpHost = session.getHost() == null ? "" : session.getHost().getHostname();
    tcpIpAddress = "";
  }

  /**
   * The network settings of this host, where the station runs.
   */
  public void setStationTcpIpSettings()
  {
    try
    {
      InetAddress a = InetAddress.getLocalHost();
      tcpIpHost = a.getHostName();
      tcpIpAddress = a.getHostAddress();
    }
    catch (IOException e)
    {
      tcpIpHost = "localhost";
      tcpIpAddress = "127.0.0.1";
    }
  }

  public void addDependency(BDependency d) { dependencies.add(d); }

  public BDependency[] getDependencies()
  {
    return (BDependency[])dependencies.toArray(new BDependency[dependencies.size()]);
  }

  /**
   * A folder of the archive; restart tells that installing it restarts the station.
   */
  public void addDir(String path, boolean restart)
  {
    XElem e = new XElem("dir");
    e.addAttr("path", path);
    e.addAttr("restart", String.valueOf(restart));
    dirs.add(e);
  }

  /**
   * A folder of the archive to copy to the depth given (-1: all), recursively or not.
   */
  public void addDir(String path, int depth, boolean recurse)
  {
    XElem e = new XElem("dir");
    e.addAttr("path", path);
    e.addAttr("depth", String.valueOf(depth));
    e.addAttr("recurse", String.valueOf(recurse));
    dirs.add(e);
  }

  /**
   * A single file of the archive with its install flags.
   */
  public void addFile(String path, int flags)
  {
    XElem e = new XElem("file");
    e.addAttr("path", path);
    e.addAttr("flags", String.valueOf(flags));
    files.add(e);
  }

  /**
   * Entries are paths relative to the home folder, never absolute local paths.
   */
  public boolean useAbsoluteElementPaths() { return false; }

////////////////////////////////////////////////////////////////
// Paths
////////////////////////////////////////////////////////////////

  /**
   * The path of a home file normalized for this platform: as it is.
   */
  public FilePath getNormalFilePath(FilePath path) { return path; }

  public String getEntryPath(FilePath path) { return getEntryPath(path, null); }

  /**
   * The archive entry of a file; a file of the station home goes under the station's folder.
   */
  public String getEntryPath(FilePath path, String stationName)
  {
    String body = path.getBody();
    if (path.isSysHomeAbsolute()) return strip(body.substring(1));
    if (path.isStationHomeAbsolute())
    {
      if (stationName == null) throw new IllegalArgumentException("Station file without station: " + path);
      String rest = strip(body.substring(1));
      return "stations/" + stationName + (rest.length() == 0 ? "" : "/" + rest);
    }
    return strip(body);
  }

  private static String strip(String s)
  {
    while (s.startsWith("/")) s = s.substring(1);
    return s;
  }

////////////////////////////////////////////////////////////////
// Write
////////////////////////////////////////////////////////////////

  /**
   * Write the manifest as XML; the stream stays open.
   */
  public void write(OutputStream out)
  {
    XElem x = new XElem("dist");
    x.addAttr("name", installableName);
    x.addAttr("version", installableVersion.encodeToString());
    x.addAttr("description", description);
    x.addAttr("buildDate", buildDate.encodeToString());
    x.addAttr("buildHost", buildHost);
    x.addAttr("hostId", hostId);
    x.addAttr("targetOs", targetOs);
    x.addAttr("timeZone", timeZone);
    x.addAttr("rebootRequired", String.valueOf(rebootRequired));
    x.addAttr("noRunningApp", String.valueOf(noRunningApp));
    x.addAttr("standalone", String.valueOf(isStandalone));
    x.addAttr("moduleContent", moduleContent.getTag());
    if (tcpIpHost != null)
    {
      XElem t = new XElem("tcpip");
      t.addAttr("host", tcpIpHost);
      t.addAttr("address", tcpIpAddress);
      x.addContent(t);
    }
    if (platformBog != null)
    {
      XElem b = new XElem("platformBog");
      b.addAttr("path", platformBog);
      b.addAttr("required", String.valueOf(platformBogRequired));
      x.addContent(b);
    }
    for (int i=0; i<dependencies.size(); ++i)
    {
      BDependency d = (BDependency)dependencies.get(i);
      XElem e = new XElem("dependency");
      e.addAttr("name", d.getPartName());
      e.addAttr("version", d.getVersion().encodeToString());
      e.addAttr("relation", d.getRelation().getTag());
      e.addAttr("type", d.getPartType());
      x.addContent(e);
    }
    for (int i=0; i<dirs.size(); ++i) x.addContent((XElem)dirs.get(i));
    for (int i=0; i<files.size(); ++i) x.addContent((XElem)files.get(i));
    x.write(out);
  }

  private String installableName = "";
  private BVersion installableVersion = BVersion.makeZero();
  private String description = "";
  private BAbsTime buildDate = BAbsTime.NULL;
  private String buildHost = "";
  private String hostId = "";
  private String targetOs = "";
  private String timeZone = "";
  private boolean rebootRequired;
  private boolean noRunningApp;
  private boolean isStandalone;
  private BModuleContent moduleContent = BModuleContent.none;
  private String tcpIpHost;
  private String tcpIpAddress;
  private String platformBog;
  private boolean platformBogRequired;
  private final ArrayList dependencies = new ArrayList();
  private final ArrayList dirs = new ArrayList();
  private final ArrayList files = new ArrayList();
}
