/*
 * Week-of-month set editor that supplies its own labels and an upper bound of 12 values.
 */
package com.tridium.schedule.ui;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWeekOfMonthEd
  extends BEnumSetEd
{


  /*-
  class BWeekOfMonthEd
  -*/
  private final void init()
  {
    simpleDate = false;
  }

  public BWeekOfMonthEd() { init(); }

  protected String getDisplay(int i)
  {
    if (i == getWildcard()) return lex("week.anyWeek");
    // 6 means the last seven days, lower values are "week i", and higher values count calendar
    // weeks from 7, so 8 shows as calendar week 2.
    if (i == 6) return lex("week.last7days");
    if (i < 6) return lex("week.week") + ' ' + String.valueOf(i);
    else return lex("week.calendarWeek") + ' ' + String.valueOf(i - 6);
  }

  protected int getMax()
  {
    // simpleDate is set false by the only constructor and nothing shown sets it true, so this
    // returns 12.
    return (simpleDate) ? 11 : 12;
  }

  private boolean simpleDate;
  /*-
  Type
  -*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekOfMonthEd.class);
}
