package com.tridium.snmp.point;

import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpStringProxyExt is the proxy extension for SNMP string values
 *
 */
public class BSnmpStringProxyExt
  extends BSnmpProxyExt
{
  /**
   * We'll get here when we are subscribed for a value.
   */
  public void setValue(SnmpVar value)
  {
    try 
    {
      String st = SnmpUtil.getString(value);
      // With the "raw" facet set, OCTET STRING values are shown as their bytes instead of decoded
      // text.
      if (isRaw() && value instanceof SnmpString)
      {
        // Only SnmpString values carry raw data; other types keep the normal string form.
        st = DrByteArrayUtil.toString(((SnmpString)value).getRawData());
      }
      readOk(new BStatusString(st)); 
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
    String st = "";
    if (value == null)
    {
      // A null argument falls back to the control point's write value, which must be a
      // BStatusString.
      st = ((BStatusString)getWriteValue()).getValue();
    }
    else
    {
      st = ((BStatusString)value).getValue();  
    }
    // Raw text is turned back into bytes only for the string variable type; other types use normal
    // encoding.
    if (isRaw() && getVariableType().equals(BSnmpVariableTypeEnum.stringType))
    {
      return new SnmpString(DrByteArrayUtil.getBytes(st));
    }
    return SnmpUtil.getSnmpVar(st, getVariableType());
  }

  /**
   * Whether the device facets ask for strings as raw bytes.
   */
  private boolean isRaw()
  {
    // A missing "raw" facet counts as false.
    return getDeviceFacets().getb("raw", false);
  }
  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BSnmpStringProxyExt.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
