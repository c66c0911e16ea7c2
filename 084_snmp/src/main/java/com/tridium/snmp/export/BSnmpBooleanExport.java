package com.tridium.snmp.export;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SnmpBooleanExport exposes a boolean point to Snmp Managers.
 *
 */
public class BSnmpBooleanExport
  extends BSnmpExportObject
{

  public static final Type TYPE = Sys.loadType(BSnmpBooleanExport.class);

  private static final BIcon icon = BIcon.make(BIcon.std("control/booleanPoint.png"), BIcon.std("badges/export.png"));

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
    // The ord must resolve to a boolean point, or the cast throws ClassCastException.
    boolean val = ((BBooleanPoint)getObjectOrd().get(getComponentSpace())).getBoolean();
    // The device facets and the variable type decide how the boolean is encoded.
    return SnmpUtil.getSnmpVar(val, getVariableType(), getDeviceFacets());
  }

  /**
   * Attempt to decode the snmp variable for
   * subsequent SNMP Set PDUs.
   *
   * @param   var   the SnmpVar
   */
  public void tryDecodeForSet(SnmpVar var) throws Exception
  {
    // The decoded result is discarded; only an exception matters, so an undecodable value is
    // rejected before any Set is applied.
    SnmpUtil.getBoolean(var, getDeviceFacets());
  }

  /**
   * Set data type correct value for point
   *
   * @param   var  data type correct value
   * @return  the new value, or null if the set failed
   */
  public SnmpVar setValue(SnmpVar var)
  {
    BBooleanWritable bw = (BBooleanWritable)getObjectOrd().get(getComponentSpace());

    try
    {
      // doSet runs before setOk, so a decode or set failure skips setOk and records the failure
      // instead.
      bw.doSet(BBoolean.make(SnmpUtil.getBoolean(var, getDeviceFacets())));
      setOk();
      bw.doExecute();
    }
    catch (Exception ex) {setFail(ex.getMessage()); return null;}

    // Re-reads the point, so the returned value is whatever it holds after execution.
    return getValue();
  }

}
