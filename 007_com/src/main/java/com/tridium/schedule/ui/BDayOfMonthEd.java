/*
 * Day-of-month version of the enum set editor: the wildcard reads as any day, values show as plain
 * numbers, and, unless simpleDate is set, two extra entries 32 and 33 stand for the last day and
 * the last seven days.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDayOfMonthEd
 *
 */
public class BDayOfMonthEd
  extends BEnumSetEd
{

////////////////////////////////////////////////////////////////
// Model
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDayOfMonthEd.class);

  protected String getDisplay(int val)
  {
    if (val == getWildcard()) return lex("dayofmonth.anyDay");
    switch(val)
    {
      case 32:  return lex("dayofmonth.last_day");
      case 33:  return lex("dayofmonth.last7days");
    }
    return "" + val;    
  }

  protected int getMax()
  {
    // With simpleDate the list stops at 31; otherwise it reaches 33 so the two special entries
    // follow the day numbers.
    if (simpleDate)
      return 31;
    else
      return 33;  
  }   

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BDayOfMonthEd()
  {
    this(false);
  }
 
  public BDayOfMonthEd(boolean simpleDate)
  {
    init();
    this.simpleDate = simpleDate;
  }

  private final void init()
  {
    simpleDate = false;
  }
 
  private boolean simpleDate;
}
