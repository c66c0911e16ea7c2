package com.tridium.snmp.export;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSnmpEnumExport exposes an enum point to Snmp Managers.
 *
 */
public class BSnmpEnumExport
  extends BSnmpExportObject
{

  public static final Type TYPE = Sys.loadType(BSnmpEnumExport.class);

  private static final BIcon icon = BIcon.make(BIcon.std("control/enumPoint.png"), BIcon.std("badges/export.png"));

  public Type getType() { return TYPE; }

  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Get the current value of the point
   *
   * @return  data type correct value
   */
  public SnmpVar getValue()
  {
    // The enum value is encoded using only the variable type; device facets are not passed in.
    return SnmpUtil.getSnmpVar(((BEnumPoint)getObjectOrd().get(getComponentSpace())).getEnum(), getVariableType());
  }

  /**
   * Attempt to decode the snmp variable for
   * subsequent SNMP Set PDUs.
   *
   * @param   var   the SnmpVar
   */
  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // Decodes against the "range" facet and discards the result, so an undecodable value throws
    // before any Set is applied.
    SnmpUtil.getEnum(var, (BEnumRange)getDeviceFacets().getFacet("range"));
  }

  /**
   * Set data type correct value for point
   *
   * @param   var  data type correct value
   * @return  the new value, or null if the set failed
   */
  public SnmpVar setValue(SnmpVar var)
  {
    try
    {
      BEnumWritable w = (BEnumWritable)getObjectOrd().get(getComponentSpace());
      // The cast assumes the decoder returns a BDynamicEnum; any other type throws and is recorded
      // by setFail.
      BDynamicEnum tmp = (BDynamicEnum)SnmpUtil.getEnum(var, (BEnumRange)getDeviceFacets().getFacet("range"));
      w.doSet(tmp);
      setOk();
      // doExecute runs only after a successful doSet and setOk.
      w.doExecute();
    }
    catch (Exception ex) {setFail(ex.getMessage()); return null;}

    // Any failure above returns null; otherwise the point is re-read and returned.
    return getValue();
  }

}
