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
    this.facets = BFacets.make(getFacets(), f);
  }
  
  public BFacets getFacets()
  {
    return facets != null ? facets : super.getFacets();
  }
  
  BFacets facets;
  
  public ObixTarget(OrdTarget base, BObject get)
  {
    super(base, get);
  }
  
  public ObixTarget(OrdTarget base, BObject get, BFacets facets)
  {
    super(base, get);
    addFacets(facets);
  }
}
