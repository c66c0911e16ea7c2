package com.tridium.bajascript.util;

/**
 * Helpers for the pages that load BajaScript.
 */
public final class BajaScriptUtil
{
  /**
   * The path of a module file under a base folder of the home's
   * sources (debug runs load files from there): base, then the module
   * path after its module name.
   */
  public static String createDebugPath(String module, String base)
  {
    // "x/rc/a.js" gives base + "x/src/rc/a.js". With no slash the path ends in "/src/". base is
    // joined as is, so it must end with a separator.
    int slash = module.indexOf('/');
    String name = slash < 0 ? module : module.substring(0, slash);
    String rest = slash < 0 ? "" : module.substring(slash + 1);
    return base + name + "/src/" + rest;
  }

  /**
   * The script element that loads the BajaScript library (its sources
   * when debug, else the minified file of the module).
   */
  public static String getBsHtml(boolean debug)
  {
    // Both files come from the same module folder; debug picks the unminified one.
    String src = debug ? "/module/bajaScript/rc/bs.js" : "/module/bajaScript/rc/bs.min.js";
    return "<script type='text/javascript' src='" + src + "'></script>\n";
  }

  private BajaScriptUtil() {}
}
