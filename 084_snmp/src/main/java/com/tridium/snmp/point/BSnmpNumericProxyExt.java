package com.tridium.snmp.point;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpNumericProxyExt is the proxy extension for SNMP number values
 *
 */
public class BSnmpNumericProxyExt
  extends BSnmpProxyExt
{
  /**
   * We'll get here when we are subscribed for a value.
   */
  public void setValue(SnmpVar value)
  {
    try 
    {
      // No device facets are used, so the raw SNMP number is taken as is; a conversion failure is
      // reported through readFail.
      double num = SnmpUtil.getNumeric(value);
      readOk(new BStatusNumeric(num)); 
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
    double num = 0;
    if (value == null)
    {
      // A null argument falls back to the control point's write value, which must be a
      // BStatusNumeric.
      num = ((BStatusNumeric)getWriteValue()).getValue();
    }
    else
    {
      num = ((BStatusNumeric)value).getValue();  
    }
    // The variable type property decides which SNMP type the double is encoded as.
    return SnmpUtil.getSnmpVar(num, getVariableType());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSnmpNumericProxyExt.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
