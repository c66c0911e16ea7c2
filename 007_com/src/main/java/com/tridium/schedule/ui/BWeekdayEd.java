/*
 * Weekday set editor: values are BWeekday ordinals, labelled with their short display tags or the
 * any-weekday text for the wildcard.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BWeekSchedule;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BWeekdayEd
  extends BEnumSetEd
{



/*-
  class BWeekdayEd
-*/
  protected String getDisplay(int i)
  {
    if (i == getWildcard()) return lex("weekday.anyWeekday");
    return BWeekday.make(i).getShortDisplayTag(null);
  }

  /**
   * Return all the values.
   */
  protected int[] getEntireSet()
  {
    // Values follow BWeekSchedule.daysInOrder, so the offered weekdays appear in that order rather
    // than by ordinal.
    BWeekday[] weekdays = BWeekSchedule.daysInOrder(null);
    int[] out = new int[weekdays.length];
    for (int i=0; i<out.length; ++i)
    {
      out[i] = weekdays[i].getOrdinal();
    }
    return out;
  }

/*-
  Type
-*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekdayEd.class);
}
