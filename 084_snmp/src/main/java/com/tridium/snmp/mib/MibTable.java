/*
 * Base for SNMP tables whose OIDs are a common prefix, then a column, then a row. Its get-next
 * walk visits every row of a column before moving on to the next column. Subclasses supply the
 * column level, the last column, row iteration and the first OID.
 */
package com.tridium.snmp.mib;

import com.tridium.snmp.mib.table.TableEntry;
import com.tridium.snmp.snmptypes.SnmpOID;
import com.tridium.snmp.util.SnmpUtil;

public abstract class MibTable implements MibObject
{
  private int numberRows;
  private int numberColumns;

  public abstract int getObjectLevel();
  public abstract int getLastId();
  public abstract TableEntry getNextEntry(int lastIndex);
  public abstract String getFirstOid();
  
  public int getNumberRows()     {return numberRows;}
  public int getNumberColumns()  {return numberColumns;}
  
  public void setNumberRows(int numberRows)        
  {
    this.numberRows = numberRows;
  }  
  public void setNumberColumns(int numberColumns)  
  {
    this.numberColumns = numberColumns;
  }  
  
  
  /**
   * True when the first level components of the OID match the first OID, which is the prefix up to
   * and including the entry component.
   */
  boolean isOidForMyTable(long[] oid)
  {
    int level = getObjectLevel();
    if (oid.length < level)
      return false;

    long[] tableId = SnmpUtil.getLongArray(getFirstOid());
    
    for(int i=0; i<level; i++)
      if (oid[i] != tableId[i])
        return false;

    return true;
  }
    
  public SnmpOID getNextOid(SnmpOID snmpOid)
  {
    TableEntry entry;
    long[] curr = snmpOid.toLongArrayCopy();

    int level = getObjectLevel();
    int row_level = level+1;

    // find the first entry row
    entry = getNextEntry(0);
    if (entry == null)
      return null;
    long firstEntry = entry.getIndex();

    // check if OID is in this Mibtable
    if (!(isOidForMyTable(curr) && (curr.length > level) &&
        (curr[level] != 0)))
      return new SnmpOID(getFirstOid()+"."+firstEntry);

    if (curr[level] > getLastId())
      return null;
    
    if (curr.length == row_level)
    {
      StringBuffer tmp = new StringBuffer();
      tmp.append(snmpOid);
      tmp.append(".");
      tmp.append(firstEntry);
      return new SnmpOID(tmp.toString());
    }
    
    entry = getNextEntry((int)curr[row_level]);
    
    if (entry == null)
    {
      // Past the last row, the walk moves to the next column's first row: with rows 2 and 5,
      // 1.2.3.1.2.5 becomes 1.2.3.1.3.2. After the last column it ends with null.
      if (curr[level] >= getLastId()) return null;
      curr[level]++;
      curr[row_level] = getNextEntry(0).getIndex();
    }
    else
    {
      curr[row_level] = entry.getIndex();           
    }
    
    return new SnmpOID(curr);
  }    
  
}
