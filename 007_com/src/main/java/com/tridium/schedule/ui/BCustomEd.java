/*
 * Edits a custom schedule through five field editors: day of month, month, week of month, weekday
 * and year. Each one is loaded from the matching part of the schedule when the widget is built.
 * The day editor sits in a scroll pane held to the month editor's height. All five sit side by
 * side in one top-aligned row. A modified event from any editor is passed on as this widget's own
 * modified event.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BCustomSchedule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;

/**
 * User interface for editing custom schedules.
 */
public class BCustomEd
    extends BAbstractScheduleWidget
{

////////////////////////////////////////////////////////////////
//Factory
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BCustomEd.class);

  public Type getType() {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
//Initialization
////////////////////////////////////////////////////////////////

  public BCustomEd(BCustomSchedule value) {
    this.schedule = value;
    // create the GUI components
    day      = new BDayOfMonthEd();
    month    = new BMonthEd(true);
    week     = new BWeekOfMonthEd();
    weekday  = new BWeekdayEd();
    year     = new BYearEd();

    // load the schedule into the GUI components
    day.load(schedule.getDaysOfMonth());
    month.load(schedule.getMonths());
    week.load(schedule.getWeeksOfMonth());
    weekday.load(schedule.getWeekdays());
    year.load(schedule.getYear());
    // The editors take this widget's read-only state at construction; setReadonly keeps them in
    // step afterwards.
    day.setReadonly(isReadonly());
    month.setReadonly(isReadonly());
    week.setReadonly(isReadonly());
    weekday.setReadonly(isReadonly());
    year.setReadonly(isReadonly());
    
    // add the components to the GUI
    scroll = new BScrollPane(day);
    constrained = new BConstrainedPane(scroll);

    // Preferred sizes are computed now because the constrained pane's limits use them. Its height
    // is capped at the month editor's height, and its width is at least the day editor's width
    // plus the vertical scrollbar's.
    month.computePreferredSize();
    day.computePreferredSize();
    scroll.getVscrollBar().computePreferredSize();
    constrained.setMaxHeight(month.getPreferredHeight());
    constrained.setMinWidth(day.getPreferredWidth() + scroll.getVscrollBar().getPreferredWidth());

    // Five columns, so the five editors fill one row.
    BGridPane grid = new BGridPane(5);
    grid.setRowAlign(BValign.top);
    grid.add(null, constrained);
    grid.add(null, month);
    grid.add(null, weekday);
    grid.add(null, week);
    grid.add(null, year);

    // listen for modified
    linkTo(day,     BDayOfMonthEd.modified,  modified);
    linkTo(month,   BMonthEd.modified,       modified);
    linkTo(week,    BWeekOfMonthEd.modified, modified);
    linkTo(weekday, BWeekOfMonthEd.modified, modified);
    linkTo(year,    BYearEd.modified,        modified);

    // set them inside of this Widget
    setContent(grid);
  }

////////////////////////////////////////////////////////////////
// BAbstractScheduleWidget
////////////////////////////////////////////////////////////////

  public void setReadonly(boolean v)
  {
    super.setReadonly(v);
    // Returns early while the editors are still null, which is the case if this runs before the
    // constructor has created them.
    if (day == null) return;
    day.setReadonly(v);
    month.setReadonly(v);
    week.setReadonly(v);
    weekday.setReadonly(v);
    year.setReadonly(v);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  BConstrainedPane constrained;
  BCustomSchedule schedule;
  BDayOfMonthEd day;
  BMonthEd month;
  BWeekOfMonthEd week;
  BWeekdayEd weekday;
  BYearEd year;
  BScrollPane scroll;

}
