package com.tridium.obix.naming;

import javax.baja.naming.OrdTarget;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;

/**
 * ObixTarget is an OrdTarget with additional merged facets.
 */
public class ObixTarget
  extends OrdTarget
{
  public void addFacets(BFacets f)
  {
    // Merges onto whatever getFacets currently returns, so repeated calls build on the earlier
    // merges.
    this.facets = BFacets.make(getFacets(), f);
  }
  
  public BFacets getFacets()
  {
    // Until facets are added, the facets of the base target are used.
    return facets != null ? facets : super.getFacets();
  }
  
  BFacets facets;
  
  /**
   * A target of no object of its own is the object of its base.
   */
  public ObixTarget(OrdTarget base, BObject get)
  {
    // With a null object and a non-null base, the base object is used. With a null base, the given
    // object is used even if it is null.
    super(base, get != null || base == null ? get : base.get());
  }
  
  public ObixTarget(OrdTarget base, BObject get, BFacets facets)
  {
    // The target must be constructed before facets can be merged onto it.
    this(base, get);
    addFacets(facets);
  }
}
