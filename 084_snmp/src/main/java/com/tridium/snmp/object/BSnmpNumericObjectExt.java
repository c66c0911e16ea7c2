package com.tridium.snmp.object;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Driver proxy extension which is attached to a NumericPoint which
 * is used as a proxy object for a remote SNMP numeric object.
 *
 */
public class BSnmpNumericObjectExt
  extends BSnmpObjectExt
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpNumericObjectExt.class);

  /**
   * Encodes the parent NumericPoint's current double as the configured SNMP variable type.
   */
  public SnmpVar getValue()
  {
    return SnmpUtil.getSnmpVar(((BNumericPoint)getParentPoint()).getNumeric(), getVariableType());
  }

  /**
   * Decodes and discards the result, so a value that is not numeric throws before any set is
   * applied.
   */
  public void tryDecodeForSet(SnmpVar sv)
    throws Exception
  {
    SnmpUtil.getNumeric(sv);
  }

  /**
   * The decoded double is stored as a readOk status and re-encoded as the response; on failure
   * readFail is set and null is returned.
   */
  public SnmpVar setValue(SnmpVar sv)
  {
    try
    {
      double d = SnmpUtil.getNumeric(sv);
      readOk(new BStatusNumeric(d));
      return SnmpUtil.getSnmpVar(d, getVariableType());
    }
    catch (Exception e)
    {
      readFail(e.getMessage());
      return null;
    }
  }
}
