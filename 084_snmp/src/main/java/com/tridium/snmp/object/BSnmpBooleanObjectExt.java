package com.tridium.snmp.object;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Driver proxy extension which is attached to a BooleanPoint which
 * is used as a proxy object for a remote SNMP boolean object.
 *
 */

public class BSnmpBooleanObjectExt
  extends BSnmpObjectExt
{
  public Type getType() { return TYPE; }
  /**
   * The type is registered with the Baja runtime when this class initializes.
   */
  public static final Type TYPE = Sys.loadType(BSnmpBooleanObjectExt.class);

  /**
   * Encodes the parent BooleanPoint's current boolean as an SnmpVar of the configured variable
   * type, using the device facets.
   */
  public SnmpVar getValue()
  {
    BBooleanPoint point = (BBooleanPoint)getParentPoint();
    BFacets facets = getDeviceFacets();
    return SnmpUtil.getSnmpVar(point.getBoolean(), getVariableType(), facets);
  }

  /**
   * Decodes only to validate; any exception means the incoming value cannot be applied, and
   * nothing is changed.
   */
  public void tryDecodeForSet(SnmpVar sv)
    throws Exception
  {
    SnmpUtil.getBoolean(sv, getDeviceFacets());
  }

  /**
   * On success the decoded value is echoed back as a readOk status; any decode failure becomes
   * readFail and returns null.
   */
  public SnmpVar setValue(SnmpVar sv)
  {
    try
    {
      BFacets facets = getDeviceFacets();
      boolean b = SnmpUtil.getBoolean(sv, facets);
      readOk(new BStatusBoolean(b));
      return SnmpUtil.getSnmpVar(b, getVariableType(), facets);
    }
    catch (Exception e)
    {
      readFail(e.getMessage());
      return null;
    }
  }
}
