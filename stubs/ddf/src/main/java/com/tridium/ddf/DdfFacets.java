// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import javax.baja.sys.BFacets;

/**
 * Facet helpers of the framework.
 */
public final class DdfFacets
  implements IDdfFacetConst
{
  /** The facets of all given, later keys winning. */
  public static BFacets combine(BFacets... facets)
  {
    BFacets r = BFacets.NULL;
    for (int i = 0; i < facets.length; ++i)
      if (facets[i] != null) r = BFacets.make(r, facets[i]);
    return r;
  }

  /** True when the slot facets make the property a manager column. */
  public static boolean isIncluded(BFacets facets)
  {
    return facets != null && facets.getb(MGR_INCLUDE_KEY, false);
  }

  /** True when the column of the property is hidden until shown. */
  public static boolean isOptional(BFacets facets)
  {
    return facets != null && facets.getb(MGR_OPTIONAL_KEY, false);
  }

  private DdfFacets() {}
}
