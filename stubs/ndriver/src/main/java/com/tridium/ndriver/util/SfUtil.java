// Stands in for a part this project does not ship: the network driver framework (com.tridium.ndriver).
package com.tridium.ndriver.util;

import javax.baja.sys.BFacets;
import javax.baja.sys.BString;

/**
 * Slot facets that say how the managers show a property: a property with them is a column of
 * the manager's table, and the flags, separated by dots, say more: "ed" (edited when a row is
 * added or edited), "un" (unseen until the user shows the column), "ro" (shown, never edited).
 */
public class SfUtil
{
  /** The facet that holds the flags. */
  public static final String MGR_INCLUDE = "mgrIncl";

  public static BFacets incl()
  {
    return incl("");
  }

  public static BFacets incl(String flags)
  {
    return BFacets.make(MGR_INCLUDE, BString.make(flags));
  }

  public static BFacets incl(String flags, BFacets facets)
  {
    return BFacets.make(facets, incl(flags));
  }

  public static BFacets incl(BFacets facets)
  {
    return incl("", facets);
  }

  /** True if the facets include the property in the managers with the flag ("ed", "un", "ro"). */
  public static boolean has(BFacets facets, String flag)
  {
    String f = facets.gets(MGR_INCLUDE, null);
    if (f == null) return false;
    String[] parts = f.split("\\.");
    for (int i = 0; i < parts.length; ++i) if (parts[i].equals(flag)) return true;
    return false;
  }

  /** True if the facets include the property in the managers at all. */
  public static boolean isIncluded(BFacets facets)
  {
    return facets.gets(MGR_INCLUDE, null) != null;
  }
}
