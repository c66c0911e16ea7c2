/*
 * Reads and writes a small XML file named flrclient.xml in the licenses folder under the Baja home
 * directory. The file holds a list of host/port definitions and a table that maps app names to
 * pack names. The no-argument constructor starts from empty values and then calls load(), which
 * parses the file if it exists and records any failure in err instead of throwing. App names are
 * kept internally in their long form, while write() stores the short aliases, so a written file
 * loads back to the same keys.
 */
package com.tridium.sys.license;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

public class FlrConfig
{
  /**
   * Only the two listed long names have aliases; any other string comes back unchanged.
   */
  public static String aliasApp(String app)
  {
    if (app.equals("workbench:com.tridium.workbench.shell.WbMain")) return "wb";
    if (app.equals("com.tridium.sys.station.Station")) return "station";
    return app;
  }

  /**
   * Inverse of aliasApp for the same two pairs, so unaliasApp(aliasApp(x)) returns x for any
   * input.
   */
  public static String unaliasApp(String aliasApp)
  {
    if (aliasApp.equals("station")) return "com.tridium.sys.station.Station";
    if (aliasApp.equals("wb")) return "workbench:com.tridium.workbench.shell.WbMain";
    return aliasApp;
  }

  /**
   * configFile is assigned only in load(), so this depends on the no-argument constructor having
   * run.
   */
  public boolean exists()
  {
    return configFile.exists();
  }

  /**
   * A missing file leaves err null, so a config with no file on disk still counts as valid.
   */
  public boolean isValid()
  {
    return err == null;
  }

  public FlrDef[] flrs()
  {
    return flrs;
  }

  /**
   * Duplicates are detected with FlrDef.equals (host and port) and ignored, so existing order is
   * kept and new entries go last.
   */
  public void addFlrDef(FlrDef def)
  {
    ArrayList list = new ArrayList(Arrays.asList(flrs));
    if (list.contains(def)) return;
    list.add(def);
    flrs = (FlrDef[]) list.toArray(new FlrDef[list.size()]);
  }

  /**
   * Does nothing when no equal entry is present; otherwise only the first equal entry is dropped.
   */
  public void removeFlr(FlrDef def)
  {
    ArrayList list = new ArrayList(Arrays.asList(flrs));
    if (!list.remove(def)) return;
    flrs = (FlrDef[]) list.toArray(new FlrDef[list.size()]);
  }

  /**
   * Returns the long-form keys, in HashMap iteration order rather than insertion order.
   */
  public String[] apps()
  {
    return (String[])appToPack.keySet().toArray(new String[appToPack.size()]);
  }

  /**
   * A null app or pack is ignored; "wb" and the long workbench name share one key, and a later
   * call replaces the earlier pack.
   */
  public void addPackmap(String app, String pack)
  {
    if (app == null || pack == null) return;
    appToPack.put(unaliasApp(app), pack);
  }

  public void removePackmap(String app)
  {
    appToPack.remove(unaliasApp(app));
  }

  /**
   * Returns null when the app has no mapping.
   */
  public String getPackName(String app)
  {
    return (String)appToPack.get(unaliasApp(app));
  }

  public String toString()
  {
    return err == null ? filename : err;
  }

  private final void load()
  {
    File dir = new File(Sys.getBajaHome(), "licenses");
    configFile = new File(dir, filename);
    // A missing file is not an error; the empty defaults from the constructor remain.
    if (!exists()) return;

    try
    {
      XElem root = XParser.make(configFile).parse();
      if (!root.name().equals("flrclient")) throw new XException("root element must be <flrclient>");
      // flrs is replaced before the count and pack checks, so a later failure leaves the parsed
      // list in place while appToPack keeps its empty default.
      flrs = parseFlrs(root.elems("flr"));
      if (flrs.length == 0) throw new XException("No FLRs are defined");

      appToPack = parsePacks(root);
    }
    catch(XException e)
    {
      err = "Invalid flrclient.xml XML: " + e.getMessage();
    }
    catch(Exception e)
    {
      err = e.toString();
    }
  }

  /**
   * Produces one FlrDef per <flr> element, in document order.
   */
  private final FlrDef[] parseFlrs(XElem[] in)
  {
    FlrDef[] out = new FlrDef[in.length];
    for(int i = 0; i < in.length; ++i)
      out[i] = new FlrDef(
        in[i].get("host"),
        in[i].geti("port"));
    return out;
  }

  private final HashMap parsePacks(XElem root)
  {
    HashMap result = new HashMap(2);
    XElem[] pmaps = root.elems("packmap");
    for(int i = 0; i < pmaps.length; ++i)
    {
      // Keys are converted to long form first, so app="wb" and the long workbench name in one file
      // count as the same app.
      String app = unaliasApp(pmaps[i].get("app"));
      String pack = pmaps[i].get("pack");
      // Example: two packmap elements with app="station" and app="com.tridium.sys.station.Station"
      // raise "Duplicate app defined 'station'".
      if (result.containsKey(app)) throw new XException("Duplicate app defined '" + aliasApp(app) + '\'', pmaps[i]);
      result.put(unaliasApp(pmaps[i].get("app")), pmaps[i].get("pack"));
    }
    return result;
  }

  /**
   * All flr elements are written before all packmap elements, and configFile is overwritten whole.
   */
  public void write()
    throws Exception
  {
    XElem root = new XElem("flrclient");

    for(int i = 0; i < flrs.length; ++i)
      root.addContent(
        new XElem("flr")
        .addAttr("host", flrs[i].ip)
        .addAttr("port", Integer.toString(flrs[i].port)));

    String[] apps = apps();
    for(int i = 0; i < apps.length; ++i)
      root.addContent(
        new XElem("packmap")
        .addAttr("app", aliasApp(apps[i]))
        .addAttr("pack", getPackName(apps[i])));

    root.write(configFile);
  }

  /**
   * Skips load(), so configFile stays null and err stays null until load-dependent methods are
   * avoided or another path sets them.
   */
  public FlrConfig(FlrDef[] flrs, HashMap appToPack)
  {
    this.flrs      = flrs;
    this.appToPack = appToPack;
  }

  public FlrConfig()
  {
    flrs = new FlrDef[0];
    appToPack = new HashMap();
    load();
  }

  /**
   * Immutable host/port pair; equals and hashCode both use ip and port, which addFlrDef and
   * removeFlr rely on.
   */
  public static class FlrDef
  {
    public URL getURL()
    {
      try { return new URL("http", ip, port, "/flr/"); }
      catch(MalformedURLException e) { e.printStackTrace(); return null; }
    }

    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((ip == null) ? 0 : ip.hashCode());
      result = prime * result + port;
      return result;
    }

    public boolean equals(Object obj)
    {
      if (this == obj) return true;
      if (obj == null) return false;
      if (getClass() != obj.getClass()) return false;
      final FlrDef other = (FlrDef) obj;
      if (ip == null)
      {
        if (other.ip != null) return false;
      }
      else if (!ip.equals(other.ip)) return false;
      if (port != other.port) return false;
      return true;
    }

    public FlrDef(String ip, int port)
    {
      this.ip = ip;
      this.port = port;
    }

    public final String ip;
    public final int port;
  }

  public static final String filename = "flrclient.xml";

  private File configFile;
  private String err;
  private FlrDef[] flrs;
  private HashMap appToPack;
}
