/*
 * Field editor for a property holding any BAbstractSchedule: loading picks a dedicated child
 * editor by the schedule's concrete class and shows it as this editor's content. Changes made in
 * the child are reported through a link from the child's modified topic to pluginModified. Saving
 * hands back the same schedule object the child was given. Validation checks date ranges and
 * single dates for impossible values before the save.
 */
package com.tridium.schedule.ui;

import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BCompositeSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BScheduleReference;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BMonth;
import javax.baja.sys.BObject;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.fieldeditor.BWbFieldEditor;

/**
 * FieldEditor for props of type AbstractSchedule
 */
public class BScheduleFE 
  extends BWbFieldEditor
{
  public BScheduleFE() {}
  
  public BScheduleFE(BAbstractSchedule base) { this(base, false); }
  /**
   * base is kept only so that a schedule reference editor can resolve its list of calendars
   * relative to it.
   */
  public BScheduleFE(BAbstractSchedule base, boolean resize)
  { 
    this.base    = base;
    this.resize = resize;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleFE.class);

  ///////////////////////////////////////////////////////////////
  // FieldEditor
  ///////////////////////////////////////////////////////////////

  public void doSetReadonly(boolean readonly)
  {
    // ed is null until the first load, so the flag is stored here and copied to the child when
    // doLoadValue builds it.
    super.setReadonly(readonly);
    if (ed != null) ed.setReadonly(readonly);
  }
  
  /**
   * Tests are tried in order and the first instanceof match wins; most editors are filled with
   * load, the composite editor gets its schedule field set directly, and an unlisted schedule
   * class throws IllegalArgumentException.
   */
  private final BAbstractScheduleWidget makeFor(BAbstractSchedule schedule, Context cx)
  {
    if (schedule instanceof BCustomSchedule)
    {
      BCustomEd ref = new BCustomEd((BCustomSchedule)schedule);
      return ref;
    }
    else if (schedule instanceof BScheduleReference)
    {
      BScheduleReferenceEd ref = new BScheduleReferenceEd(base, (BScheduleReference)schedule);
      return ref;
    }
    else if (schedule instanceof BWeekAndDaySchedule)
    {
      BWeekAndDayEd ef = new BWeekAndDayEd((BWeekAndDaySchedule)schedule);
      return ef;
    }
    else if (schedule instanceof BDateSchedule)
    {
      BDateEd ef = new BDateEd();
      ef.load((BDateSchedule)schedule);
      return ef;
    }    
    else if (schedule instanceof BDateRangeSchedule)
    {
      BDateRangeEd ef = new BDateRangeEd();
      ef.load((BDateRangeSchedule)schedule);
      return ef;
    }
    else if (schedule instanceof BDayOfMonthSchedule)
    {
      BDayOfMonthEd ef = new BDayOfMonthEd();
      ef.load((BDayOfMonthSchedule)schedule);
      return ef;
    }       
    else if (schedule instanceof BMonthSchedule)
    {
      BMonthEd ef = new BMonthEd();
      ef.load((BMonthSchedule)schedule);
      return ef;
    }           
    else if (schedule instanceof BWeekdaySchedule)
    {
      BWeekdayEd ef = new BWeekdayEd();
      ef.load((BWeekdaySchedule)schedule);
      return ef;
    }                  
    else if (schedule instanceof BWeekOfMonthSchedule)
    {
      BWeekOfMonthEd ef = new BWeekOfMonthEd();
      ef.load((BWeekOfMonthSchedule)schedule);
      return ef;
    }                         
    else if (schedule instanceof BYearSchedule)
    {
      BYearEd ef = new BYearEd();
      ef.load((BYearSchedule)schedule);
      return ef;
    }                     
    else if (schedule instanceof BCompositeSchedule)
    {
      BCompositeEd ef = new BCompositeEd(false, false);
      ef.schedule = (BCompositeSchedule)schedule;
      return ef;
    }                     
    else
    {
      throw new IllegalArgumentException("Unexpected schedule: " +
        schedule.getClass().getName());
    }
  }

  public void doLoadValue(BObject obj, Context cx)
  { 
    schedule = (BAbstractSchedule)obj;
    ed       = makeFor(schedule, cx);
    // Each load builds a new child, so it must take the current readonly state here rather than
    // relying on an earlier doSetReadonly call.
    ed.setReadonly(isReadonly());
    linkTo(ed, BAbstractScheduleWidget.modified, pluginModified);
    setContent(ed);
  }
  
  public BObject doSaveValue(BObject obj, Context cx)
  { 
    // Nothing is read back from ed; what is saved is whatever the child editor wrote into this
    // object since the load.
    return schedule;
  }
  
  public void validate() throws Exception
  {
// check date range
    if (schedule instanceof BDateRangeSchedule)
    {
      BDateRangeSchedule range = (BDateRangeSchedule)schedule;
      // Both ends are checked on their own first, so a range ending on an impossible date fails
      // even when the ordering is fine.
      verify(range.getStart());
      verify(range.getEnd());
      
      int syear = range.getStart().getYear();
      int eyear = range.getEnd().getYear();
    
      // Year, month and day are compared in that order, and a negative field on either side ends
      // the check without error. For example, start year 2020, month 5, day 10 against end year
      // 2020, month 3: the years are equal, 5 > 3, and the range is rejected.
      if (syear < 0 || eyear < 0) return;
      if (syear > eyear) 
        throw new RuntimeException(Utils.lex("daterange.startAfterEnd"));
      if (syear < eyear) return;
    
      int smonth = range.getStart().getMonth();
      int emonth = range.getEnd().getMonth();
      
      if (smonth < 0 || emonth < 0) return;
      if (smonth > emonth)
        throw new RuntimeException(Utils.lex("daterange.startAfterEnd"));
      if (smonth < emonth) return;
      
      int sday = range.getStart().getDay();
      int eday = range.getEnd().getDay();
      
      if (sday < 0 || eday < 0) return;
      if (sday > eday)
        throw new RuntimeException(Utils.lex("daterange.startAfterEnd"));
    }
    else
    if (schedule instanceof BDateSchedule)
    {
      verify((BDateSchedule)schedule);
    }
        
  }
  
  /**
   * Two checks, each run only when the needed fields are non-negative and the day is positive: a
   * given weekday must match the real weekday of the full date, and the day must not exceed the
   * month's length.
   */
  private final void verify(BDateSchedule date)
  {
    int day     = date.getDay();
    int month   = date.getMonth();
    int year    = date.getYear();
    
    if (date.getWeekday() >= 0 && day > 0 && month >= 0 && year >= 0)  
    {
      int weekday = BAbsTime.make
      (
        date.getYear(), 
        BMonth.make(date.getMonth()), 
        date.getDay()).getWeekday().getOrdinal();
      if (weekday != date.getWeekday())
      {
        throw new RuntimeException(Utils.lex("date.invalidDate") + ": " + date);
      }
    }
    
    if (day > 0 && month >= 0)
    {
      // With no year, the current clock year decides the month length, so day 29 of February
      // without a year passes only when the current year is a leap year.
      if (year < 0) year = Clock.time().getYear();
      int daysInMonth = BAbsTime.getDaysInMonth(year, BMonth.make(month));
      if (day > daysInMonth)
        throw new RuntimeException(Utils.lex("date.invalidDate") + ": " + date);
    }
  }
  
  ///////////////////////////////////////////////////////////////
  // Attributes
  ///////////////////////////////////////////////////////////////
  
  boolean                 resize;
  /**
   * Child editor built by the last doLoadValue; it is null before then.
   */
  BAbstractScheduleWidget ed;
  /**
   * Value being edited; doSaveValue returns this same object.
   */
  BAbstractSchedule       schedule;
  BAbstractSchedule       base;
}
