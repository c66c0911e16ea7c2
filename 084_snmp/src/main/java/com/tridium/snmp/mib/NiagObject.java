/*
 * Maps SNMP requests onto single points of a PointTable, using the OID component at position LEVEL
 * as the point's instance number. Gets read the entry's value. Sets are first validated with a
 * trial decode, then written, and the value the entry returns is echoed into the response PDU.
 * Get-next answers with the following entry's own object identifier, so the walk follows the
 * table's entry order.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.mib.table.PointTable;
import com.tridium.snmp.object.BSnmpObjectExt;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

public class NiagObject implements MibObject, SnmpConst
{
  public static final int LEVEL        = 9;
  PointTable pt;

  public NiagObject(BSnmpNetwork master, PointTable pt)
  {
    this.pt = pt;
  }
  
  public SnmpVar getValue(SnmpOID snmpOid)
  {
    try {
      int nInst = getIndex(snmpOid);
      if (nInst == -1) return null;
  
      PointEntry entry = (PointEntry)pt.getObject(nInst);
      if (entry == null) return null;
      return  (SnmpVar)entry.getValue();
    }
    catch(Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
  private int getIndex(SnmpOID snmpOid)
  {
    long[] oid = snmpOid.toLongArray();
    // OIDs with no component at LEVEL give -1, which getValue treats as no instance.
    if (oid.length <= LEVEL) return -1;
    return  (int)oid[LEVEL];
  }
  
  public SnmpOID getNextOid(SnmpOID snmpOid)
  {
    try {
      long[] curr = snmpOid.toLongArray();
  
      if (curr.length <= LEVEL) 
        return new SnmpOID("1.3.6.1.4.1.4131.1.1.0.0");
    
      PointEntry entry = (PointEntry)pt.getNextEntry((int)curr[LEVEL]);
      if (entry == null)
        return null;

      return new SnmpOID(((BSnmpObjectExt)entry).getObjectIdentifier());
    }
    catch(Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }
  
  public int validateForSet(SnmpVarBind varBind)
  {
    int nInst = getIndex(varBind.getObjectID());
    // Same checks, in the same order, as the value column of MibPointTable: missing entry, then
    // not settable, then a trial decode whose failure yields its own code.
    PointEntry entry = (PointEntry)pt.getObject(nInst);
    if (entry == null)
      return  6;
    if (!entry.isSettablePoint())
      return  17;

    try {
      entry.tryDecodeForSet(varBind.getVariable());
      return  0;
    }
    catch(Throwable e) {
      return  7;
    }
  }
  
  public int setValue(SnmpVarBind varBind, SnmpPDU response)
  {
    try {
      SnmpOID snmpOid = varBind.getObjectID();
      int nInst = getIndex(snmpOid);
      PointEntry entry = (PointEntry)pt.getObject(nInst);
      if (entry == null)
        return 2;
      if (!entry.isSettablePoint())
        return 4;
    
      SnmpVar var = entry.setValue(varBind.getVariable());
      if (var == null)
        return 3;
      
      SnmpVarBind newVarBind = new SnmpVarBind( snmpOid, var);        
      response.addVariableBinding(newVarBind);
      return 0;
    } 
    catch(Exception e) {
      e.printStackTrace();
      return  3;
    }
  }
}
