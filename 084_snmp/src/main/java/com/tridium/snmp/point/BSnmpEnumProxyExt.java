package com.tridium.snmp.point;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpEnumProxyExt is the proxy extension for SNMP enum values
 *
 */
public class BSnmpEnumProxyExt
  extends BSnmpProxyExt
{
  /**
   * We'll get here when we are subscribed for a value.
   */
  public void setValue(SnmpVar value)
  {
    BFacets deviceFacets = getDeviceFacets();
    // The "range" facet is read before the try, so a missing or non-range facet throws here rather
    // than being reported through readFail.
    BEnumRange range = (BEnumRange)deviceFacets.getFacet("range");
    
    try
    {
      // Only Exception is caught here, unlike the other proxies, so an Error escapes instead of
      // marking the read failed.
      BEnum en = SnmpUtil.getEnum(value, range);
      readOk(new BStatusEnum(en)); 
    }
    catch (Exception e)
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
    if (value == null)
    {
      // A null argument falls back to the control point's write value, which must be a
      // BStatusEnum.
      value = (BStatusEnum)getWriteValue();
    }
    BEnum en = ((BStatusEnum)value).getEnum();
    BEnumRange range = (BEnumRange)getDeviceFacets().getFacet("range");
    
    // Only the ordinal is kept and rebuilt against the device range, so the tag text of the
    // incoming enum is not sent.
    return SnmpUtil.getSnmpVar(BDynamicEnum.make(en.getOrdinal(), range), getVariableType());
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSnmpEnumProxyExt.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
