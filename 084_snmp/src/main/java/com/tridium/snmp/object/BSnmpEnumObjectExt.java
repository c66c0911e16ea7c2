/*
 * Maps an enum point to an SNMP variable. getValue encodes the point's current enum with the
 * configured variable type, while tryDecodeForSet and setValue decode an incoming variable against
 * the "range" facet of the device facets. setValue reports the decoded value through readOk and
 * returns it re-encoded; on any decoding exception it calls readFail with the message and returns
 * null.
 */
package com.tridium.snmp.object;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Driver proxy extension which is attached to a EnumPoint which
 * is used as a proxy object for a remote SNMP enum object.
 *
 */

public class BSnmpEnumObjectExt
  extends BSnmpObjectExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpEnumObjectExt.class);

  public SnmpVar getValue()
  {
    return SnmpUtil.getSnmpVar(((BEnumPoint)getParentPoint()).getEnum(), getVariableType());
  }

  public void tryDecodeForSet(SnmpVar sv)
    throws Exception
  {
    SnmpUtil.getEnum(sv, (BEnumRange)getDeviceFacets().getFacet("range"));
  }

  public SnmpVar setValue(SnmpVar sv)
  {
    try
    {
      BEnum e = SnmpUtil.getEnum(sv, (BEnumRange)getDeviceFacets().getFacet("range"));
      readOk(new BStatusEnum(e));
      return SnmpUtil.getSnmpVar(e, getVariableType());
    }
    catch (Exception e)
    {
      readFail(e.getMessage());
      return null;
    }
  }
}
