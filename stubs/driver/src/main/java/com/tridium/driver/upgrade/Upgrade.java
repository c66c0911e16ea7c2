// Stands in for a part this project does not ship (com.tridium.driver.upgrade).
package com.tridium.driver.upgrade;

import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Upgrade turns the components of an old driver module into those of its
 * successor (registered as an "upgradeClass" def, "module:class"):
 * upgradableClasses names the old types it takes, upgrade makes the new
 * value for an old one.
 */
public abstract class Upgrade
{
  /** The old types ("module:Type") this upgrade takes. */
  public abstract String[] upgradableClasses();

  /** The new value for the old one (modifiers: what the caller has for it, or null). */
  public abstract BValue upgrade(BValue value, BValue modifiers);

  /** A new instance of the type. */
  public static BValue getInstance(String module, String typeName)
  {
    return (BValue)Sys.getType(module + ":" + typeName).getInstance();
  }

  /** The value at the property path below c, or null when a name is missing. */
  public static BValue getValue(BComplex c, String[] path)
  {
    BValue v = c;
    for (int i = 0; i < path.length && v != null; ++i)
      v = v instanceof BComplex ? ((BComplex)v).get(path[i]) : null;
    return v;
  }

  /** The text of the value at the path, or "" when missing. */
  public static String getString(BComplex c, String[] path)
  {
    BValue v = getValue(c, path);
    return v == null ? "" : v.toString();
  }

  /** The int of the value at the path, or 0 when missing or not a number. */
  public static int getInt(BComplex c, String[] path)
  {
    try { return Integer.parseInt(getString(c, path).trim()); }
    catch (NumberFormatException e) { return 0; }
  }
}
