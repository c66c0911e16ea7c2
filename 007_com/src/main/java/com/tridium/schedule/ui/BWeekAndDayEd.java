/*
 * Edits a week-and-day schedule with three sub-editors for weekdays, months and weeks of the
 * month, each loaded from the schedule's matching set. Their order in a three-column grid comes
 * from the "weeknday.displayOrder" lexicon entry. Modified events from each sub-editor are
 * re-fired as this widget's modified. The no-argument constructor builds no sub-editors.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BGridPane;

public class BWeekAndDayEd extends BAbstractScheduleWidget
{
  BWeekAndDaySchedule schedule;
  BWeekOfMonthEd week;
  BMonthEd month;
  BWeekdayEd day;

  /*-
  class BWeekAndDayEd
  -*/

  public BWeekAndDayEd()
  {
  }

  public BWeekAndDayEd(BWeekAndDaySchedule schedule)
  {
    this.schedule = schedule;

    day = new BWeekdayEd();
    month = new BMonthEd();
    week = new BWeekOfMonthEd();
    day.setReadonly(isReadonly());
    month.setReadonly(isReadonly());
    week.setReadonly(isReadonly());

    day.load(schedule.getWeekdays());
    month.load(schedule.getMonths());
    week.load(schedule.getWeeksOfMonth());

    BGridPane grid = new BGridPane(3);
    String s = lex("weeknday.displayOrder");
    // lex returns the key itself when no entry exists; that case falls back to "dwm", giving day,
    // week, then month.
    if (s.equals("weeknday.displayOrder")) s = "dwm";

    s = s.trim().toLowerCase();
    // Each d, w or m adds its editor in that position; other characters are ignored.
    for (int i=0; i<s.length(); ++i)
    {
      switch (s.charAt(i))
      {
        case 'd' : grid.add(null, day); break;
        case 'w' : grid.add(null, week); break;
        case 'm' : grid.add(null, month); break;
      }
    }

    linkTo(day, BWeekdayEd.modified, modified);
    linkTo(month, BMonthEd.modified, modified);
    linkTo(week, BWeekOfMonthEd.modified, modified);

    setContent(grid);
  }

  public void setReadonly(boolean b)
  {
    super.setReadonly(b);
    // The sub-editors are null when the no-argument constructor was used; the other constructor
    // creates all three together, so checking one is enough.
    if (day != null)
    {
      day.setReadonly(b);
      week.setReadonly(b);
      month.setReadonly(b);
    }
  }

/*-
  Type
-*/
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWeekAndDayEd.class);
}
