/*
 * Edits one date of a date schedule with separate year, month and day-of-month editors, a weekday
 * editor unless built in range mode, and a button that opens a date picker. Their left-to-right
 * order comes from a lexicon string. Each editor's modified event triggers an action whose handler
 * fires this widget's modified event. load binds a schedule and copies its parts into the editors,
 * and the picker writes a chosen date back into them. A partner editor can be set so the picker
 * opens at the partner's year and month.
 */
package com.tridium.schedule.ui;

import com.tridium.workbench.util.BDatePickerCalendar;

import javax.baja.gx.BImage;
import javax.baja.schedule.BDateSchedule;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.pane.BGridPane;

/**
 * User interface for editing dates.
 */
public class BDateEd
    extends BAbstractScheduleWidget
{

////////////////////////////////////////////////////////////////
//Factory
////////////////////////////////////////////////////////////////

  public Type getType() {
    return TYPE;
  }

////////////////////////////////////////////////////////////////
//Initialization
////////////////////////////////////////////////////////////////

  public BDateEd() {
    this(false);
  }

  public BDateEd(boolean rangeWidget) {
    // In range mode no weekday editor is created, so wkd stays null; every use of wkd below is
    // guarded by this flag.
    this.range = rangeWidget;

    // create and configure the Widgets

    // Panel to hold relative layouts.
    BGridPane grid;
    // Four columns without the weekday editor and five with it, so every editor fits in one row
    // when the order string names each one once.
    if (range) grid = new BGridPane(4);
      else grid = new BGridPane(5);

    calendar = new BButton(BImage.make("module://icons/x16/calendar.png"));
    calendar.setButtonStyle(BButtonStyle.toolBar);
    year = new BYearEd();
    dom  = new BDayOfMonthEd(true);
    mon  = new BMonthEd(true);

    if (!range)
      wkd  = new BWeekdayEd();

    // A result equal to the key itself is taken as no entry and replaced by the default "wdmyc":
    // weekday, day, month, year, calendar.
    String prefs = lex("date.displayOrder");
    if (prefs.equals("date.displayOrder")) prefs = "wdmyc";
    prefs = prefs.trim().toLowerCase();
    // Each letter places one editor. Unknown letters are skipped, and so is 'w' in range mode.
    for (int i = 0; i < prefs.length(); ++i)
    {
      switch(prefs.charAt(i))
      {
        case 'c':
          grid.add(null, calendar);
          break;
        case 'd':
          grid.add(null, dom);
          break;
        case 'w':
          if (!this.range) grid.add(null, this.wkd);
          break;
        case 'm':
          grid.add(null, mon);
          break;
        case 'y':
          grid.add(null, year);
          break;
      }
    }

    // listen for modified
    linkTo(dom,      BDayOfMonthEd.modified, dayModified);
    linkTo(mon,      BMonthEd.modified,      monthModified);
    if (!range)
      linkTo(wkd,    BWeekdayEd.modified,    weekdayModified);
    linkTo(year,     BYearEd.modified,       yearModified);
    linkTo(calendar, BButton.actionPerformed, showCalendar);

    // set them inside this Widget
    setContent(grid);
  }

////////////////////////////////////////////////////////////////
// Actions
////////////////////////////////////////////////////////////////

  /**
   * Invoked when the day of the month is modified.
   */
  public static final Action dayModified = newAction(0, null);

  /**
   * Invoke the day modified action.
   */
  public void dayModified() { invoke(dayModified, null, null); }

  /**
   * Invoked when the month is modified.
   */
  public static final Action monthModified = newAction(0, null);

  /**
   * Invoke the month modified action.
   */
  public void monthModified() { invoke(monthModified, null, null); }

  /**
   * Show the calendar.
   */
  public static final Action showCalendar = newAction(0, null);

  /**
   * Invoke the calendar action.
   */
  public void showCalendar() { invoke(showCalendar, null, null); }

  /**
   * Invoked when the weekday is modified.
   */
  public static final Action weekdayModified = newAction(0, null);

  /**
   * Invoke the weekday action.
   */
  public void weekdayModified() { invoke(weekdayModified, null, null); }

  /**
   * Invoked when the year is modified.
   */
  public static final Action yearModified = newAction(0, null);

  /**
   * Invoke the year modified action.
   */
  public void yearModified() { invoke(yearModified, null, null); }

  public static final Type TYPE = Sys.loadType(BDateEd.class);

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  public void load(BDateSchedule schedule)
  {
    // Read-only state is applied before the values are loaded. The calendar button is enabled only
    // when the widget is editable.
    this.schedule = schedule;
    calendar.setEnabled(!isReadonly());
    year.setReadonly(isReadonly());
    dom.setReadonly(isReadonly());
    mon.setReadonly(isReadonly());
    year.load(schedule.getYearSchedule());
    dom.load(schedule.getDaySchedule());
    mon.load(schedule.getMonthSchedule());
    if (!range)
    {
      wkd.setReadonly(isReadonly());
      wkd.load(schedule.getWeekdaySchedule());
    }
  }

////////////////////////////////////////////////////////////////
// Handlers
////////////////////////////////////////////////////////////////

  public void doDayModified() { fireModified(null); }

  /**
   * Like the other modified handlers, this only relays the editor's change as a modified event
   * with no argument.
   */
  public void doMonthModified() { fireModified(null); }

  /**
   * Opens the picker at the current clock's year and month unless a partner editor exists. A
   * non-negative year or month in the partner's schedule replaces the clock's value.
   */
  public void doShowCalendar() {
    BAbsTime t = Clock.time();
    int year = t.getYear();
    BMonth month = t.getMonth();

    // See if we need to set the calendar proper to some specific value
    if (otherRange != null)
    {
      if (otherRange.schedule.getYear() >= 0) year = otherRange.schedule.getYear();
      if (otherRange.schedule.getMonth() >= 0) month = BMonth.make(otherRange.schedule.getMonth());
    }

    BDatePickerCalendar p = BDatePickerCalendar.dialog(this, year, month);
    // On null nothing is changed and no event fires.
    if (p != null) {
      if (!range)
        wkd.select(wkd.getWildcard());
      dom.select(p.day);
      // The month editor is selected by the ordinal of the picked BMonth.
      mon.select(p.month.getOrdinal());
      this.year.select(p.year);
      repaint();
      // One modified event covers all the fields set from the picker.
      fireModified(null);
    }
  }

  public void doWeekdayModified() { fireModified(null); }

  public void doYearModified() { fireModified(null); }

////////////////////////////////////////////////////////////////
// BAbstractScheduleWidget
////////////////////////////////////////////////////////////////

  public void setReadonly(boolean v)
  {
    super.setReadonly(v);
    year.setReadonly(v);
    calendar.setEnabled(!v);
    dom.setReadonly(v);
    mon.setReadonly(v);
    if (!range) wkd.setReadonly(v);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  boolean range;
  /**
   * The schedule last passed to load; a partner editor reads its year and month in doShowCalendar.
   */
  BDateSchedule schedule;
  BButton calendar;
  BDayOfMonthEd dom;
  BMonthEd mon;
  BWeekdayEd wkd;
  BYearEd year;
  /**
   * The partner editor in a date range, set by BDateRangeEd; null when the editor stands alone.
   */
  BDateEd otherRange;

}
