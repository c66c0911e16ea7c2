/*
 * Finds the enum range for the root target and wraps it in an encoder. The range facet on the
 * target wins, and the object's own enum facets are consulted only when that facet gives nothing.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.BadUriErr;

import javax.baja.naming.OrdQuery;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixRangeScheme resolves the enum range of a target
 * from its facets or its enum facets.
 */
public class BObixRangeScheme
  extends BObject
  implements BIObixScheme
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixRangeScheme.class);

    public Type getType() { return TYPE; }

  public boolean isCachable() { return true; }

  public OrdTarget resolve(OrdTarget root, OrdQuery query)
    throws SyntaxException, UnresolvedException
  {
    BEnumRange range = null;
    
    // try facets
    BFacets f = root.getFacets();
    if (f != null)
      range = (BEnumRange)f.get("range");
    
    // try enum
    if (range == null)
    {
      BObject obj = root.get();
      if (obj instanceof BIEnum)
      {
        BIEnum e = (BIEnum)obj;
        range = (BEnumRange)e.getEnumFacets().get("range");
      }
    }
    
    // When neither source gives a range, the request fails as a bad URI.
    if (range != null)
      return new ObixTarget(root, new BObixRangeSchemeEncoder(range));
    else
      throw new BadUriErr();
  }

}
