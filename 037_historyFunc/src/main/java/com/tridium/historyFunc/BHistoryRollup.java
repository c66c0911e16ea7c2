/*
 * Subclasses the history rollup over a BITable and a BRelTime interval, adding only its own Type
 * registration and a constructor that forwards both arguments to the parent.
 */
package com.tridium.historyFunc;

import javax.baja.collection.BITable;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryRollup
  extends com.tridium.history.rollup.BHistoryRollup
  implements BITable
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryRollup.class);

  
  /**
   * Returns this subclass's TYPE, so instances report the historyFunc type.
   */
  public Type getType() 
  { 
    return TYPE; 
  }


////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BHistoryRollup(
    BITable table, 
    BRelTime interval)
  {
    // The table and interval are not checked here.
    super(table, interval);
  }

}
