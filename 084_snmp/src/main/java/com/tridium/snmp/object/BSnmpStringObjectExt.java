package com.tridium.snmp.object;

import com.tridium.driver.util.DrByteArrayUtil;
import com.tridium.snmp.enums.BSnmpVariableTypeEnum;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Driver proxy extension which is attached to a StringPoint which
 * is used as a proxy object for a remote SNMP string object.
 *
 */ 

public class BSnmpStringObjectExt
  extends BSnmpObjectExt
{

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "variableType"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code variableType} property.
   * @see com.tridium.snmp.object.BSnmpStringObjectExt#getVariableType
   * @see com.tridium.snmp.object.BSnmpStringObjectExt#setVariableType
   */
  public static final Property variableType = newProperty(0, BSnmpVariableTypeEnum.stringType,null);

////////////////////////////////////////////////////////////////
// Class "BSnmpStringObjectExt"
////////////////////////////////////////////////////////////////

  /**
   * @return the specific type for this object.
   */
  public Type getType() { return TYPE; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public static final Type TYPE = Sys.loadType(BSnmpStringObjectExt.class);

  public SnmpVar getValue()
  {
    BStringPoint point = (BStringPoint)getParentPoint();
    String value = point.getOutStatusString().getValue();

    // With the "raw" facet, string-typed values are sent as raw bytes, so their bytes are not
    // re-encoded as text.
    if (isRaw() && getVariableType().equals(BSnmpVariableTypeEnum.stringType))
    {
      // The bytes come from the point's out-status string, not from a separate source.
      return new SnmpString(DrByteArrayUtil.getBytes(value));
    }
    else
    {
      return SnmpUtil.getSnmpVar(value, getVariableType());
    }
  }

  public void tryDecodeForSet(SnmpVar sv)
    throws Exception
  {
    SnmpUtil.getString(sv);
  }

  public SnmpVar setValue(SnmpVar sv)
  {
    try
    {
      String s = SnmpUtil.getString(sv);

      // In raw mode an SnmpString keeps its raw data, which replaces the text decoded above.
      if (isRaw() && sv instanceof SnmpString)
      {
        s = DrByteArrayUtil.toString(((SnmpString)sv).getRawData());
      }
      
      readOk(new BStatusString(s));
      // The response is re-encoded from the stored string, so the reply matches what the point now
      // holds.
      return SnmpUtil.getSnmpVar(s, getVariableType());
    }
    catch (Exception e)
    {
      readFail(e.getMessage());
      return null;
    }
  }

  /**
   * The "raw" facet defaults to false when the device facets lack it.
   */
  private boolean isRaw()
  {
    return getDeviceFacets().getb("raw", false);
  }
  
}
