/*
 * Resolves a boolean range for the root target by wrapping the root's facets in an encoder. The
 * scheme keeps no state, so one cached instance serves every request.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.BadUriErr;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixBoolScheme resolves the boolean range of a target
 * from its facets.
 */
public class BObixBoolScheme
  extends BObject
  implements BIObixScheme
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixBoolScheme.class);

    public Type getType() { return TYPE; }

  public boolean isCachable() { return true; }

  public OrdTarget resolve(OrdTarget root, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    // Only the facets are read, not the object; with no facets there is nothing to describe, and
    // the request fails as a bad URI.
    BFacets f = root.getFacets();
    if (f != null)
      return new ObixTarget(root, new BObixBoolSchemeEncoder(f));
    else
      throw new BadUriErr();
  }

}
