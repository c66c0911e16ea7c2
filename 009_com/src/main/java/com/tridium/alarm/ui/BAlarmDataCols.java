/*
 * A vector of string properties, one per given column name, where each slot is named by that name
 * and holds it; the no-arg form starts empty.
 */
package com.tridium.alarm.ui;

import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmDataCols
  extends BVector
{  
  public BAlarmDataCols() { }
  
  public BAlarmDataCols(String[] cols)
  {
    for(int i=0; i<cols.length; i++)
      add(cols[i], BString.make(cols[i]));
  }
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE =
         Sys.loadType(BAlarmDataCols.class);
  
}
