package com.tridium.workbench.shell;

import java.io.File;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.registry.ModuleInfo;
import javax.baja.sys.BModule;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.util.Version;

/**
 * HelpGenerator writes the shell's help pages ("workbench:/help/about.html" and
 * "workbench:/help/contents.html") from what this runtime holds: HTML files under the user home
 * (help/), made again at each start.
 */
public final class HelpGenerator
{
  /** The about page: the runtime's vendor and version, Java, the host and the modules. */
  public static BObject makeAbout()
    throws Exception
  {
    // The about text has to come before modules(s), because modules closes the table, the body and
    // the html.
    BModule baja = Sys.getBajaModule();
    StringBuilder s = start("About");
    s.append("<p>").append(esc(baja.getVendor())).append(' ').append(baja.getVendorVersion()).append("</p>\n");
    s.append("<p>Java ").append(esc(System.getProperty("java.version"))).append(", ")
     .append(esc(System.getProperty("os.name"))).append(' ').append(esc(System.getProperty("os.version")))
     .append(", host ").append(esc(Sys.getLocalHost().getHostName())).append("</p>\n");
    return (BObject)write("about.html", modules(s));
  }

  /** The contents page: the installed modules, each with its description. */
  public static BObject makeContents()
    throws Exception
  {
    return (BObject)write("contents.html", modules(start("Contents")));
  }

  /**
   * The title goes into the page unescaped, so only fixed titles with no markup characters belong
   * here.
   */
  private static StringBuilder start(String title)
  {
    return new StringBuilder("<html><head><title>").append(title).append("</title></head><body>\n<h1>")
      .append(title).append("</h1>\n");
  }

  /**
   * This appends the module table and closes the page, so nothing may be appended to s afterwards.
   */
  private static StringBuilder modules(StringBuilder s)
  {
    ModuleInfo[] mods = Sys.getRegistry().getModules();
    s.append("<table>\n");
    for (int i=0; i<mods.length; ++i)
    {
      // append(Object) writes a null version as the text "null", and the version is not escaped.
      Version v = mods[i].getVendorVersion();
      s.append("<tr><td>").append(esc(mods[i].getModuleName())).append("</td><td>").append(v)
       .append("</td><td>").append(esc(mods[i].getDescription())).append("</td></tr>\n");
    }
    return s.append("</table>\n</body></html>\n");
  }

  /** The file of that name under the user home's help folder, with the text. */
  static BIFile write(String name, CharSequence text)
    throws Exception
  {
    File f = new File(new File(Sys.getUserHome(), "help"), name);
    // The help folder may not exist yet under a new user home. The result is ignored because a
    // folder that is already there is fine.
    f.getParentFile().mkdirs();
    BIFile file = BFileSystem.INSTANCE.makeFile(BFileSystem.INSTANCE.localFileToPath(f), null);
    file.write(text.toString().getBytes("UTF-8"));
    return file;
  }

  static String esc(String s)
  {
    // A null value, such as a missing vendor or description, becomes an empty cell instead of
    // "null".
    if (s == null) return "";
    // The ampersand must be replaced first, or the ampersands just added would be escaped again:
    // "a<b" gives "a&lt;b", not "a&amp;lt;b". Quotes are left alone, so the result fits element
    // text but not attribute values.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private HelpGenerator() {}
}
