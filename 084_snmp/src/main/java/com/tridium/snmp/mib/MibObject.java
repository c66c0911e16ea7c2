package com.tridium.snmp.mib;

import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

/**
 * MibObject answers for the OIDs of one entry of the agent's MIB: get, get-next and set.
 */
public interface MibObject
{
  /** The value at the OID, or null when there is none. */
  public SnmpVar getValue(SnmpOID oid);

  /** The OID after the given one in this object, or null past its end. */
  public SnmpOID getNextOid(SnmpOID oid);

  /** The error status a set of the binding would give (0 when it may be set). */
  public int validateForSet(SnmpVarBind vb);

  /** Sets the binding, adding the new value to the response; returns the error status. */
  public int setValue(SnmpVarBind vb, SnmpPDU response);
}
