/*
 * Serves the station-level scalars: a version string and an action value whose write can
 * acknowledge every alarm. Requests are dispatched on the arc at position LEVEL: in
 * "1.3.6.1.4.1.4131.1.1.0" that arc is 1 (version), and in "1.3.6.1.4.1.4131.1.2.0" it is 2
 * (action). getNextOid steps from version to action and then to the alarm table arc. setValue
 * re-reads the integer itself and adds the echoed value to the response PDU.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.BSnmpNetwork;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpInt;
import com.tridium.snmp.snmptypes.SnmpNull;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;

import javax.baja.sys.BModule;
import javax.baja.sys.Sys;

/**
 * MIB object serving the station version and action values.
 *
 * @see BSnmpNetwork
 * @see SnmpVarBind
 */

public class TridiumStation implements MibObject, SnmpConst
{
  private  BSnmpNetwork snmp;
  /**
   * Zero-based index of the arc that selects the station value. OIDs passed to getValue and
   * setValue need more than LEVEL arcs, or the indexing throws.
   */
  public static final int LEVEL = 8;
  public static final int VERSION = 1;
  public static final int ACTION = 2;
  public static final int ALARM_TABLE = 3;
  public static final int INPUT = 4;


  /**
   * Action codes; only ACK_ALL causes any work on set.
   */
  public static final int NO_ACTION = 0;
  public static final int ACK_ALL = 1;


  public TridiumStation(BSnmpNetwork snmp)
  {
    this.snmp = snmp;
  }

  /**
   * The action value always reads back as NO_ACTION, and any other index yields SnmpNull.
   */
  public SnmpVar getValue(SnmpOID oid)
  {
    int index = (int)oid.toLongArray()[LEVEL];
    switch (index)
    {
      case VERSION:
        BModule sys = Sys.getBajaModule();
        BModule snmpMod = Sys.getModuleForClass(BSnmpNetwork.class);
        // Formats the text as "name [vendor version]; name [vendor version]", using the Baja
        // module first and then the module holding BSnmpNetwork.
        String version = new StringBuffer().
          append(sys.getModuleName()).
          append(" [").
          append(sys.getVendor()).
          append(" ").
          append(sys.getVendorVersion()).
          append("]; ").
          append(snmpMod.getModuleName()).
          append(" [").
          append(snmpMod.getVendor()).
          append(" ").
          append(snmpMod.getVendorVersion()).
          append("]").
          toString();
        return new SnmpString(version);
      case ACTION:
          return new SnmpInt(NO_ACTION);
      default:
        return new SnmpNull();
   }
  }

  /**
   * OIDs of at most nine arcs, such as the station node itself, restart from an OID built on the
   * version constant. Version advances to action, and action advances to the alarm table arc,
   * keeping the trailing arcs. From the alarm table or any other index, null is returned.
   */
  public SnmpOID getNextOid(SnmpOID oid)
  {
    long[] ids = oid.toLongArray();
    if (ids.length <= LEVEL + 1)
      return new SnmpOID(TridiumMib.TRIDIUM_VERSION + ".0");
    int index = (int)ids[LEVEL];
    switch (index)
    {
      case VERSION:
      case ACTION:
        ids[LEVEL] = index + 1;
        return new SnmpOID(ids);
      case ALARM_TABLE:
        return null;
      default:
        return null;
    }
  }


  /**
   * Returns 0 only for the action OID carrying an SnmpInt. A non-integer value gives 7, and an OID
   * that is too short or names any other value gives 6. The intValue call serves only to confirm
   * the cast.
   */
  public int validateForSet(SnmpVarBind smv)
  {
    SnmpOID oid = smv.getObjectID();
    long[] ids = oid.toLongArray();
    if (ids.length <= LEVEL)
      return 6;
    int index = (int)ids[LEVEL];
    switch (index)
    {
      case ACTION:
        try
        {
          SnmpInt si = (SnmpInt)smv.getVariable();
          int value = si.intValue();
        }
        catch(Exception e)
        {
          return  7;
        }
        return  0;
     default:
        return  6;
    }
  }
  /**
   * ACK_ALL acknowledges all alarms through the network's alarm service; other integers are
   * accepted without effect. The value is echoed into the response PDU. A non-integer returns 3
   * and any other index returns 2.
   */
  public int setValue(SnmpVarBind smv, SnmpPDU pdu)
  {
    SnmpOID oid = smv.getObjectID();
    long[] ids = oid.toLongArray();
    int index = (int)ids[LEVEL];
    switch (index)
    {
      case ACTION:
        int value = NO_ACTION;
        try
        {
          SnmpInt si = (SnmpInt)smv.getVariable();
          value = si.intValue();
        }
        catch(Exception e)
        {
          return  3;
        }
        switch(value)
        {
          case ACK_ALL:
            snmp.alarms().acknowledgeAll();
            break;
        }
        smv = new SnmpVarBind(oid, new SnmpInt(value));
        pdu.addVariableBinding(smv);
        return  0;
      default:
        return 2;
    }
  }
}
