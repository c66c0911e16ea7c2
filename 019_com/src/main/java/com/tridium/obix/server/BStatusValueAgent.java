/*
 * Encodes a status value as one oBIX value object. encode builds an Obj from the wrapped value and
 * its status, and processAttr and processElem then answer from that Obj. encode must run before
 * processAttr, because val stays null until then. processElem checks for null and keeps the given
 * element, and getChildren returns null in place of the given children.
 */
package com.tridium.obix.server;

import com.tridium.obix.util.ObixUtils;
import com.tridium.obix.util.Obj;

import javax.baja.naming.OrdTarget;
import javax.baja.obix.io.ObixEncoder;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStatusValueAgent provides support for obix status tags on
 * obix representations of baja status values.
 */
public class BStatusValueAgent
  extends BObixStatusAgent
{
/*+ ------------ BEGIN GENERATED CODE ------------ +*/
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  /*n
   * BStatusValueAgent class TYPE
   * nn*/
  public static final Type TYPE = Sys.loadType(BStatusValueAgent.class);
/*+ ------------ END GENERATED CODE ------------ +*/  
  
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BObixAgent
////////////////////////////////////////////////////////////////  

  public boolean encode(OrdTarget target, ObixEncoder encoder)
    throws Exception
  {
    super.encode(target, encoder);
    // The cast requires the target to hold a BStatusValue; any other object throws
    // ClassCastException.
    BStatusValue co = (BStatusValue)target.get();
    val = new Obj();
    val.setHref(encoder.getHref());
    val.setName(encoder.getName());
    // Fills val from the wrapped value and target; the max, min, precision, range, unit and val
    // answers below read what this sets.
    ObixUtils.encode(encoder, val, co.getValueValue(), target);
    // Uses the inherited priority mapping, so a status with no listed flag leaves the status as
    // null.
    val.setStatus(getStatus(co.getStatus()));
    // Only a null status marks val as null; otherwise the null attribute keeps its incoming value.
    if (co.getStatus().isNull()) val.setNull(Boolean.TRUE);
    return true;
  }

  public OrdTarget[] getChildren(OrdTarget[] children)
  {
    return null;
  }  
  
  public String processAttr(String name, String value)
  {
    // The writable attribute is always answered with null, whatever value comes in.
    if (name.equals("writable"))
      return null;
    else if (name.equals("max"))
      return val.getMax();
    else if (name.equals("min"))
      return val.getMin();
    else if (name.equals("precision"))
      return val.getPrecision();
    else if (name.equals("range"))
      return val.getRange();
    else if (name.equals("unit"))
      return val.getUnits();
    else if (name.equals("val"))
      return val.getVal();
    else if (name.equals("status"))
      return val.getStatus();
    else if (name.equals("null"))
      return (val.isNull()) ? "true" : value;
    else
      return super.processAttr(name, value);
  }  
  
  public String processElem(String elem)
  {    
    if (val != null) 
      return val.getElement();
    // Before encode has run there is no Obj, so the element name is left unchanged.
    return elem;
  }    
  
////////////////////////////////////////////////////////////////
// VAR
////////////////////////////////////////////////////////////////

  Obj val = null;
}
