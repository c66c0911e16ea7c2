/*
 * Writes a BUnit as an oBIX object of contract obix:Unit, with children description, symbol,
 * dimension, scale and offset. A single Obj is reused for every element: each init call
 * reconfigures it, write with true leaves the element open so that later writes nest inside it,
 * and reset().endElem closes the element opened most recently. The unit must be supplied through
 * the constructor before encode is called.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.Obj;

import javax.baja.obix.io.BIObixEncodable;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;

/**
 * BUnitEncoder encodes a BUnit as an obix:Unit object.
 */
public class BUnitEncoder
  extends BObject
  implements BIObixEncodable
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BUnitEncoder class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BUnitEncoder.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////
  
  public BUnitEncoder() {}
  public BUnitEncoder(BUnit unit) { this.unit = unit; }

////////////////////////////////////////////////////////////////
// BIObixEncodable
////////////////////////////////////////////////////////////////
  
  public void encode(ObixEncoder enc, Context cx)
  {
    BUnit unit = this.unit;

    Obj val = new Obj();

    val.setHref(enc.getHref());
    val.setIs("obix:Unit");
    // Opens the outer unit element; it stays open until the final endElem.
    val.write(enc, true);
    val.initStr("description", unit.getUnitName());
    // The description holds the plain unit name, while display uses the name that getUnitName
    // returns for the given context.
    val.setDisplay(unit.getUnitName(cx));
    val.write(enc, false);
    val.initStr("symbol", unit.getSymbol()).write(enc, false);

    // Opens dimension as a nested element that holds the seven integer base-unit exponents.
    val.initObj("dimension").write(enc, true);
    BDimension dim = unit.getDimension();
    val.initInt("kg", dim.getKilogram()).write(enc, false);
    val.initInt("m",  dim.getMeter()).write(enc, false);
    val.initInt("sec", dim.getSecond()).write(enc, false);
    val.initInt("K", dim.getKelvin()).write(enc, false);
    val.initInt("A", dim.getAmpere()).write(enc, false);
    val.initInt("mol", dim.getMole()).write(enc, false);
    val.initInt("cd", dim.getCandela()).write(enc, false);
    // This first close ends dimension, so scale and offset become siblings of it inside the unit.
    val.reset().endElem(enc);

    val.initReal("scale", unit.getScale()).write(enc, false);
    val.initReal("offset", unit.getOffset()).write(enc, false);
    // This second close ends the outer obix:Unit element; dropping either endElem would leave the
    // output unbalanced.
    val.reset().endElem(enc);

  }  
  
////////////////////////////////////////////////////////////////
// VAR
////////////////////////////////////////////////////////////////
  
  BUnit unit;
}
