// Stands in for a part this project does not ship: the developer driver framework (com.tridium.ddf.discover).
package com.tridium.ddf.discover;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * BDdfPointDiscoveryLeaf is a point a discovery found. When it is added, the point gets the
 * leaf's facets, and its proxy extension each property of the leaf that it has under the same
 * name (read and write parameters, point id); a point whose proxy extension has properties
 * equivalent to all the leaf's is the leaf's existing point.
 */
public abstract class BDdfPointDiscoveryLeaf
  extends BStruct
  implements BIDdfDiscoveryLeaf
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPointDiscoveryLeaf.class);

  public String getDiscoveryName() { return "Point"; }

  /** Fills the leaf from the element that describes the point (a driver's XML answers). */
  public void decodeInfo(XElem elem) {}

  /** The facets of the point added, or null for the defaults of its kind. */
  public BFacets getDiscoveryPointFacets() { return null; }
}
