/*
 * Encodes an obix:Range list with two items, the true text and then the false text, both taken
 * from the facets it was built with.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.Obj;

import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixBoolSchemeEncoder encodes the true and false texts
 * of the facets as an obix:Range.
 */
public class BObixBoolSchemeEncoder
  extends BObject
  implements BIObixEncodable
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixBoolSchemeEncoder.class);

    public Type getType() { return TYPE; }

  public void encode(ObixEncoder encoder, Context cx)
  {
    Obj o = new Obj();
    
    // range
    o.initList(null, null);
    o.setIs("obix:Range");
    o.setHref(encoder.getHref());
    // The list element is written with the true flag and each item with false; at the end, o is
    // set back to a list so that endElem closes it.
    o.write(encoder, true);
    
    String val = facets.gets("trueText", null);
    // A facet set without trueText falls back to the literal true, so facets holding only a
    // falseText of Off give the items true and Off.
    if (val == null) val = "true";
    o.reset().setName(val).write(encoder, false);
    
    val = facets.gets("falseText", null);
    if (val == null) val = "false";
    o.reset().setName(val).write(encoder, false);
    
    o.initList(null, null).endElem(encoder);
  }

  BObixBoolSchemeEncoder(BFacets facets)
  {
    this.facets = facets;
  }
  
  BFacets facets;
}
