package com.tridium.snmp.mib.table;

import javax.baja.spy.SpyWriter;
import javax.baja.sys.BAbsTime;

/**
 * SmiTable provides methods for walking and spying on a table of entries
 */
public abstract class SmiTable {

  /**
   * Return the next TableEntry.  If index is 0, return the first entry.
   */  
  public TableEntry getNextEntry(int index) {
      // Walk order follows the order getArray returns; subclasses sort or not as they choose.
      TableEntry[] aEntries = getArray();
      if (aEntries.length == 0) return null;
      // Index 0 is the start of a walk, so it returns the first entry.
      if (index == 0) return aEntries[0];   // just return the first entry
    
      // loop through the entries require index to match, and send the next entry
      int i;
      for (i = 0; i < aEntries.length ; i++) {
          if (aEntries[i].getIndex() == index) break;
      }
      // The last entry and an unknown index both give null, which ends the walk.
      if (++i >= aEntries.length) return null;
      return aEntries[i];
  }

  /**
   * Return all entries of this table.
   */  
  abstract TableEntry[] getArray();
  

  public void spy(SpyWriter out) throws Exception
  {
      TableEntry[] aEntries = getArray();
    
      // Nothing is written for an empty table.
      if(aEntries!=null && aEntries.length>0)
      {
          out.startTable(true);
          out.w("<tr>").th(aEntries.length + " Entries as of " + BAbsTime.now()).w("</tr>\n");
          for(int i =0; i<aEntries.length; i++)
          {
              out.tr(aEntries[i].toString());
          }
          out.endTable();
      }
  }
  
}
