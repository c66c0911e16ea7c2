/*
 * Encodes a control point as an obix:Point whose value, facets and status come from the point's
 * out slot. encode lets the base status agent encode the target, then builds an Obj from the out
 * value and keeps it in a field. processAttr and processElem read that field, so they need encode
 * to have run on the same instance first. Between them they add obix:Point to is and supply the
 * attribute values and the element name from the Obj.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BControlPointAgent maps a control point into an obix:Point.
 */
public class BControlPointAgent
  extends BObixStatusAgent
{
  public static final Type TYPE = Sys.loadType(BControlPointAgent.class);
  
//////////////////////////////////////////////////////////////////////////
// BObject
//////////////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  
////////////////////////////////////////////////////////////////
// BObixStatusAgent
////////////////////////////////////////////////////////////////
  
  public boolean encode(OrdTarget t, ObixEncoder out)
    throws Exception
  {
    // encode with base class
    super.encode(t, out);
    
    // The target must hold a BControlPoint, or this cast throws.
    BControlPoint point = (BControlPoint)t.get(); 
    
    // resolve the out slot
    String outSlotName = point.getOutProperty().getName();
    BOrd propOrd = BOrd.make("slot:" + outSlotName);
    // The out slot is resolved by a slot ord relative to the point, with the point's target as
    // context.
    OrdTarget prop = propOrd.resolve(point, t);
    BStatusValue out2 = (BStatusValue)prop.get();
        
    // encode out as obix:Point
    
    val = new Obj();
    // The encoder's href is saved, the Obj is encoded with the out slot's href, then the saved
    // href is restored on the Obj.
    String cur = out.getHref();
    val.setName(out.getName());
    
    // point the href at the out slot while encoding its value
    val.setHref(ObixUtils.makeSlotPathUri(out, ObixUtils.concat(point.toPathString(), outSlotName)));
    
    ObixUtils.encode(out, val, out2.getValueValue(), prop);
    val.setHref(cur);
    
    // call into common status encoding
    val.setStatus(getStatus(out2.getStatus()));
    // A null out status also marks the Obj null, beside setting its status.
    if (out2.getStatus().isNull())
      val.setNull(Boolean.TRUE);
    
    // handle references    
    if (out.isRef())
    {
      // When the encoder is writing a reference, the Obj is turned into a ref.
      val.makeRef();
    }            
    
    return true;
  }
  
  public String processAttr(String name, String value)
  {
    // "is" gets obix:Point added to the incoming list.
    if (name.equals("is")) return addToList(value, "obix:Point");
    // writable yields null rather than a value from val or the base class.
    if (name.equals("writable")) return null;    
    if (name.equals("max")) return val.getMax();
    if (name.equals("min")) return val.getMin();
    if (name.equals("precision")) return val.getPrecision();
    if (name.equals("range")) return val.getRange();
    if (name.equals("unit")) return val.getUnits();
    if (name.equals("val"))  return val.getVal();
    if (name.equals("status"))  return val.getStatus();
    // null is forced to "true" only when val is null; otherwise the incoming value is kept.
    if (name.equals("null")) return val.isNull() ? "true" : value;
    return super.processAttr(name, value);
  }
  
  public String processElem(String name)
  {
    // The element name comes from val whatever name is passed in.
    return val.getElement();
  }
  
  Obj val;
}
