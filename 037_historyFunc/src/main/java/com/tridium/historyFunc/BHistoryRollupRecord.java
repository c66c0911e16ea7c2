/*
 * Subclasses the history rollup record, adding only its own Type registration and two constructors
 * that forward their arguments unchanged to the parent.
 */
package com.tridium.historyFunc;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHistoryRollupRecord
  extends com.tridium.history.rollup.BHistoryRollupRecord
{ 

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHistoryRollupRecord.class);

  
  /**
   * Returns this subclass's TYPE, so records report the historyFunc type.
   */
  public Type getType() 
  { 
    return TYPE; 
  }

////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////

  public BHistoryRollupRecord() 
  {
    // Sets no fields itself.
    super();
  }
  
  public BHistoryRollupRecord(
    BAbsTime startTime, 
    BAbsTime endTime, 
    int cnt, 
    double min, 
    double max, 
    double avg, 
    double sum)
  {
    // Values pass through in the same order, with no check here that min, avg and max or the start
    // and end times are consistent.
    super(startTime, endTime, cnt, min, max, avg, sum);
  }

}
