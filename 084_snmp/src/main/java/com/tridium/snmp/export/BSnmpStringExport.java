/*
 * Exports a string control point over SNMP. Reads encode the point's out value as text with the
 * type from getVariableType. Sets decode the variable to a string, write it, execute the point and
 * return the value read back.
 */
package com.tridium.snmp.export;

import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.util.SnmpUtil;

import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSnmpStringExport
  extends BSnmpExportObject
{

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSnmpStringExport.class);

  public BIcon getIcon(){return icon;}
  private static final BIcon icon =
    BIcon.make(
      BIcon.std("control/stringPoint.png"), 
      BIcon.std("badges/export.png"));
  
  /**
   * Takes only the string from the point's out status value and ignores its status. The ord is
   * resolved without fault handling, so a bad target throws.
   */
  public SnmpVar getValue() {
    BOrd objOrd = getObjectOrd();
    BStringPoint p = (BStringPoint)(objOrd.get(getComponentSpace()));
    SnmpVar val = SnmpUtil.getSnmpVar(p.getOutStatusString().getValue(), getVariableType());
    return val;
  }

  /**
   * Only checks that the variable decodes as a string; nothing is written.
   */
  public void tryDecodeForSet(SnmpVar val) throws Exception {
    SnmpUtil.getString(val);
  }

  /**
   * On any decoding or write failure, records the exception message as the fault cause and returns
   * null.
   */
  public SnmpVar setValue(SnmpVar val) {
    BOrd objOrd = getObjectOrd();

    BStringWritable w = (BStringWritable)(objOrd.get(getComponentSpace()));
    try {
      BString x = BString.make(SnmpUtil.getString(val));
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
