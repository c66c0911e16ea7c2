/*
 * Encodes an enum range as an obix:Range list with one item per ordinal. Each item is named by the
 * enum's tag and displayed by its display tag in the caller's context.
 */
package com.tridium.obix.naming;

import com.tridium.obix.util.Obj;

import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BObixRangeSchemeEncoder encodes an enum range as an obix:Range.
 */
public class BObixRangeSchemeEncoder
  extends BObject
  implements BIObixEncodable
{ 
    ///////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////

    public static final Type TYPE = Sys.loadType(BObixRangeSchemeEncoder.class);

    public Type getType() { return TYPE; }

  public void encode(ObixEncoder encoder, Context cx)
  {
    Obj o = new Obj();
    
    // range
    o.initList(null, null);
    o.setIs("obix:Range");
    o.setHref(encoder.getHref());
    o.write(encoder, true);
  
    // list items
    int[] ords = range.getOrdinals();
    // Items follow the order of the array from getOrdinals, so a range with ordinals 0, 1 and 5
    // yields exactly three items.
    for(int i=0; i<ords.length; i++)
    {
      BEnum e = range.get(ords[i]);
      o.reset().setName(e.getTag());
      o.setDisplayName(e.getDisplayTag(cx));
      o.write(encoder, false);
    }
    
    // o is turned back into a list so that endElem closes the list element opened before the loop.
    o.initList(null, null).endElem(encoder);
  }

  BObixRangeSchemeEncoder(BEnumRange range)
  {
    this.range = range;
  }
  
  BEnumRange range;
}
