/*
 * Serves SNMP get and set requests for a table of points held by a PointContainer. The input flag
 * chooses whether requests go to the container's input table or its output table. In a request
 * OID, the component at the object level selects the column (index, name or value), and the
 * component after it selects the row, which is looked up in that table. Values are read and
 * written through the PointEntry. Get-next walking comes from MibTable, driven by getFirstOid,
 * getLastId and getNextEntry.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.mib.table.PointContainer;
import com.tridium.snmp.mib.table.PointEntry;
import com.tridium.snmp.mib.table.TableEntry;
import com.tridium.snmp.snmptypes.SnmpConst;
import com.tridium.snmp.snmptypes.SnmpInt;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.snmptypes.SnmpPDU;
import com.tridium.snmp.snmptypes.SnmpString;
import com.tridium.snmp.snmptypes.SnmpVar;
import com.tridium.snmp.snmptypes.SnmpVarBind;
import com.tridium.snmp.util.SnmpUtil;

public class MibPointTable extends MibTable implements SnmpConst
{
  public static final int INDEX        = 1;
  public static final int NAME         = 2;
  public static final int VALUE        = 3;
  public static final int LAST_ID      = 3;
  
  private String firstOid;
  private boolean input;
  /**
   * Position of the column component in a request OID; the row index sits at level+1.
   */
  private int level;
  PointContainer cntr;

  public MibPointTable(PointContainer cntr, String baseOid, boolean input)
  {
    this.cntr = cntr;
    StringBuffer tmp = new StringBuffer();
    tmp.append(baseOid);
    tmp.append(".1.1"); // table entry .1, first column (INDEX) .1
    this.firstOid = tmp.toString();
    this.input = input;
    // For a base of 1.2.3 the first OID is 1.2.3.1.1, which has five components, so level is 4:
    // the column is read from oid[4] and the row from oid[5].
    this.level = SnmpUtil.getLongArray(firstOid).length-1;
  }  
  
  public SnmpVar getValue(SnmpOID snmpOid)
  {
    SnmpVar var = null;
    long[] oid = snmpOid.toLongArray();
    // The row is looked up before the column is checked, so a request with no row component yields
    // null whatever its column.
    PointEntry entry = getEntry(oid);
    if (entry == null) return null;

    try {
      switch((int)oid[level]) {
        case INDEX:
          var = new SnmpInt(entry.getIndex());
          return  var;
        case NAME:
          var = new SnmpString(entry.getPointName());
          return  var;
        case VALUE:
          var = entry.getValue();
          return  var;
        default:
          return  null;
      }    
    }
    catch(Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  private PointEntry getEntry(long[] oid)
  {
    if (oid.length <= level+1)
      return null;
    PointEntry entry = (PointEntry)cntr.getTable(input).getObject((int)oid[level+1]);
    return entry;
  }

  public int validateForSet(SnmpVarBind varBind)
  {
    long[] oid = varBind.getObjectID().toLongArray();
    // Status for the check that runs before setValue: index and name columns are never writable,
    // and only the value column goes on to the entry checks.
    switch((int)oid[level]) {
      case INDEX:
      case NAME:
        return  17;
      case VALUE:
        PointEntry entry = getEntry(oid);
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
      default:
        return  6;
    }
  }
  
  public int setValue(SnmpVarBind varBind, SnmpPDU response)
  {
    SnmpOID snmpOid = varBind.getObjectID();
    long[] oid = snmpOid.toLongArray();
    switch((int)oid[level]) {
      case INDEX:
      case NAME:
          return 4;
      case VALUE:
          PointEntry entry = getEntry(oid);
          if (entry == null)
            return 2;
          if (!entry.isSettablePoint())
            return 4;
            
      
          // The entry returns the value it holds after the write, and that value, not the
          // requested one, is echoed into the response under the same OID.
          SnmpVar var = entry.setValue(varBind.getVariable());
          if (var == null)
            return 3;
          
          SnmpVarBind newVarBind = new SnmpVarBind( snmpOid, var);        
          response.addVariableBinding(newVarBind);
          return 0;
      default:
          return  2;
    } 
  }
  
  public int getObjectLevel()     { return level; }
  public int getLastId()          { return LAST_ID; }
  public TableEntry getNextEntry(int entryIndex)
  {
    return cntr.getTable(input).getNextEntry(entryIndex);
  }
  public String getFirstOid()     { return firstOid; }  
}
