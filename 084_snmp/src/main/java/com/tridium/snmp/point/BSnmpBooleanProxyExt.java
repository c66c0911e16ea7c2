package com.tridium.snmp.point;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpBooleanProxyExt is the proxy extension for SNMP boolean values
 *
 */
public class BSnmpBooleanProxyExt
  extends BSnmpProxyExt
{
  /**
   * We'll get here when we are subscribed for a value.
   */
  public void setValue(SnmpVar value)
  {
    try 
    {
      // Conversion uses the device facets, so the same SNMP value can map to true or false
      // differently per device; any failure, including a bad cast, ends in readFail.
      boolean isTrue = SnmpUtil.getBoolean(value, getDeviceFacets());
      readOk(new BStatusBoolean(isTrue)); 
    } 
    catch (Throwable e) 
    {
      readFail(e.getMessage()); 
    }
  }
  
  /**
   * Called by doWrite().  Will return the snmp variable
   * with the value from the given parameter.  If that value is null, it
   * will instead get the value from the write value in the control point.
   */
  protected SnmpVar getVariable(BStatusValue value)
  {
    boolean isTrue = false;
    if (value == null)
    {
      // A null argument means write the control point's current write value; the cast assumes this
      // extension sits under a boolean point.
      isTrue = ((BStatusBoolean)getWriteValue()).getValue();
    }
    else
    {
      isTrue = ((BStatusBoolean)value).getValue();  
    }
    // Device facets are passed again so the written value is encoded the same way reads are
    // decoded.
    return SnmpUtil.getSnmpVar(isTrue, getVariableType(), getDeviceFacets());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSnmpBooleanProxyExt.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
