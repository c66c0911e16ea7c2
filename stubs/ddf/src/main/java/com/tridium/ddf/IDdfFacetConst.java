// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf).
package com.tridium.ddf;

import javax.baja.sys.BFacets;

/**
 * Slot facets that say how the managers show a property: MGR_INCLUDE makes it a column of the
 * device, point and discovery tables (a struct with included properties gives their columns),
 * MGR_OPTIONAL_IN_TABLE hides that column until the user shows it.
 */
public interface IDdfFacetConst
{
  String MGR_INCLUDE_KEY = "ddfMgrInclude";
  String MGR_OPTIONAL_KEY = "ddfMgrOptional";

  BFacets MGR_INCLUDE = BFacets.make(MGR_INCLUDE_KEY, true);
  BFacets MGR_OPTIONAL_IN_TABLE = BFacets.make(MGR_OPTIONAL_KEY, true);
}
