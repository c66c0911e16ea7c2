/*
 * Exports a numeric control point over SNMP. Reads encode the point's numeric value with the type
 * from getVariableType, which is stringType in the base class. Sets decode the variable to a
 * double, write it, execute the point and return the value read back.
 */
package com.tridium.snmp.export;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BDouble;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpNumericExport
  extends BSnmpExportObject
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpNumericExport.class);

  public BIcon getIcon(){return icon;}
  private static final BIcon icon = 
    BIcon.make(BIcon.std("control/numericPoint.png"), BIcon.std("badges/export.png"));
    
  /**
   * The ord is resolved on each call without getObject's fault handling, so an unresolvable or
   * non-numeric target throws to the caller.
   */
  public SnmpVar getValue() {
    BOrd objOrd = getObjectOrd();
    BNumericPoint p = (BNumericPoint)(objOrd.get(getComponentSpace()));
    SnmpVar val = SnmpUtil.getSnmpVar(p.getNumeric(), getVariableType());
    return val;
  }

  /**
   * Only checks that the variable decodes as a number; the result is discarded and nothing is
   * written.
   */
  public void tryDecodeForSet(SnmpVar val) throws Exception {
    SnmpUtil.getNumeric(val);
  }

  /**
   * Returns null with the exception message as the fault cause if decoding, doSet or doExecute
   * fails.
   */
  public SnmpVar setValue(SnmpVar val) {
    BOrd objOrd = getObjectOrd();
    BNumericWritable w = (BNumericWritable)(objOrd.get(getComponentSpace()));
    try {
      BDouble x = BDouble.make(SnmpUtil.getNumeric(val));
      w.doSet(x);
      setOk();
      w.doExecute();
    } catch(Exception e) {
      setFail(e.getMessage());
      return null;
    }
    return getValue();
  }
}
