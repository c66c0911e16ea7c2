package com.tridium.schedule.test;

import static org.junit.Assert.*;

import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BCustomSchedule;
import javax.baja.schedule.BDailySchedule;
import javax.baja.schedule.BDateRangeSchedule;
import javax.baja.schedule.BDateSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BDaySchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekAndDaySchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.schedule.driver.BScheduleDeviceExt;
import javax.baja.schedule.driver.BScheduleExport;
import javax.baja.schedule.driver.BScheduleImportExt;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BMonth;
import javax.baja.sys.BTime;
import javax.baja.sys.BWeekday;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.timezone.BTimeZone;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.util.BEnumSet;

import com.tridium.schedule.ui.BTimeScheduleEd;
import com.tridium.schedule.ui.BTimeWidget;

/**
 * The rules the schedule jobs rest on, run on the module classes as the runtime loads them.
 */
public final class ScheduleRules
{
  static BAbsTime day(int y, int m, int d)
  {
    return BAbsTime.make(y, BMonth.make(m - 1), d, 12, 0, 0, 0, BTimeZone.UTC);
  }

  static BAbsTime midnight(int y, int m, int d)
  {
    return BAbsTime.make(y, BMonth.make(m - 1), d, 0, 0, 0, 0, BTimeZone.UTC);
  }

  /** Weekday sets: members only, an empty set always or never, next change at midnight. */
  public static void weekdayMatching()
  {
    BWeekdaySchedule s = new BWeekdaySchedule();
    s.setSet(BEnumSet.make(new int[] { BWeekday.MONDAY, BWeekday.WEDNESDAY }));
    assertTrue(s.isEffective(day(2026, 12, 21)));   // monday
    assertFalse(s.isEffective(day(2026, 12, 22)));  // tuesday
    assertTrue(s.isEffective(day(2026, 12, 23)));   // wednesday
    assertFalse(s.isEffective(day(2026, 12, 27)));  // sunday
    assertEquals(midnight(2026, 12, 22), s.nextEvent(day(2026, 12, 21)));
    assertEquals(midnight(2026, 12, 23), s.nextEvent(day(2026, 12, 22)));

    BWeekdaySchedule empty = new BWeekdaySchedule();
    assertTrue(empty.isEffective(day(2026, 12, 22)));
    assertNull(empty.nextEvent(day(2026, 12, 22)));
    empty.setEffectiveWhenEmpty(false);
    assertFalse(empty.isEffective(day(2026, 12, 22)));
    assertNull(empty.nextEvent(day(2026, 12, 22)));

    try { s.add(7); fail("ordinal 7 is no weekday"); }
    catch (IllegalArgumentException e) {}
  }

  /** Date ranges: both ends included, absolute with years, yearly and wrapping without. */
  public static void dateRangeMatching()
  {
    BDateRangeSchedule r = new BDateRangeSchedule(new BDateSchedule(20, BMonth.DECEMBER, 2026), new BDateSchedule(5, BMonth.JANUARY, 2027));
    assertFalse(r.isEffective(day(2026, 12, 19)));
    assertTrue(r.isEffective(day(2026, 12, 20)));
    assertTrue(r.isEffective(day(2026, 12, 31)));
    assertTrue(r.isEffective(day(2027, 1, 5)));
    assertFalse(r.isEffective(day(2027, 1, 6)));
    assertFalse(r.isEffective(day(2027, 12, 25)));
    assertEquals(midnight(2026, 12, 20), r.nextEvent(day(2026, 12, 19)));
    assertEquals(midnight(2027, 1, 6), r.nextEvent(day(2027, 1, 1)));
    assertNull(r.nextEvent(day(2027, 2, 1)));

    BDateRangeSchedule yearly = new BDateRangeSchedule(new BDateSchedule(15, BMonth.DECEMBER, -1), new BDateSchedule(5, BMonth.JANUARY, -1));
    assertTrue(yearly.isEffective(day(2030, 1, 2)));
    assertTrue(yearly.isEffective(day(2031, 12, 15)));
    assertFalse(yearly.isEffective(day(2030, 1, 6)));
    assertFalse(yearly.isEffective(day(2030, 7, 1)));

    BDateSchedule date = new BDateSchedule(25, BMonth.DECEMBER, -1);
    assertTrue(date.isEffective(day(2040, 12, 25)));
    assertFalse(date.isEffective(day(2040, 12, 26)));
    assertEquals(midnight(2026, 12, 25), date.nextEvent(day(2026, 3, 1)));
  }

  /** Custom schedules match when every part does; an empty part matches any date. */
  public static void customMatching()
  {
    BCustomSchedule friday13 = new BCustomSchedule();
    friday13.getWeekdays().add(BWeekday.FRIDAY);
    friday13.getDaysOfMonth().add(13);
    assertTrue(friday13.isEffective(day(2026, 11, 13)));   // a friday
    assertFalse(friday13.isEffective(day(2026, 11, 20)));  // friday, not the 13th
    assertFalse(friday13.isEffective(day(2026, 12, 13)));  // the 13th, a sunday
    friday13.getYear().setAlwaysEffective(false);
    friday13.getYear().setYear(2027);
    assertFalse(friday13.isEffective(day(2026, 11, 13)));
    assertTrue(friday13.isEffective(day(2027, 8, 13)));    // a friday in 2027

    BWeekAndDaySchedule laborDay = new BWeekAndDaySchedule();
    laborDay.getWeeksOfMonth().add(1);
    laborDay.getWeekdays().add(BWeekday.MONDAY);
    laborDay.getMonths().add(BMonth.SEPTEMBER);
    assertTrue(laborDay.isEffective(day(2026, 9, 7)));
    assertFalse(laborDay.isEffective(day(2026, 9, 14)));
    assertFalse(laborDay.isEffective(day(2026, 9, 1)));
    assertFalse(laborDay.isEffective(day(2026, 10, 5)));
  }

  /**
   * Special events go before the week, the first in slot order before the later ones, and only
   * while one of their own times is in effect; the ranges of a day never overlap.
   */
  public static void specialEventPriority()
  {
    BNumericSchedule s = ScheduleJobs.makeWeekly();
    BDailySchedule holiday = new BDailySchedule(new BDateSchedule(23, BMonth.DECEMBER, 2026),
      BTime.make(0, 0, 0), BTime.make(0, 0, 0), new BStatusNumeric(10));
    BDailySchedule meeting = new BDailySchedule(new BDateSchedule(23, BMonth.DECEMBER, 2026),
      BTime.make(9, 0, 0), BTime.make(11, 0, 0), new BStatusNumeric(30));
    s.getSpecialEvents().add("holiday", holiday);
    s.getSpecialEvents().add("meeting", meeting);
    BAbsTime ten = BAbsTime.make(2026, BMonth.december, 23, 10, 0, 0, 0, BTimeZone.UTC);
    BAbsTime fifteen = BAbsTime.make(2026, BMonth.december, 23, 15, 0, 0, 0, BTimeZone.UTC);
    assertEquals(10, ((BStatusNumeric)s.getOutput(ten)).getValue(), 0.0);
    assertEquals(10, ((BStatusNumeric)s.getOutput(fifteen)).getValue(), 0.0);
    s.getSpecialEvents().reorder(new javax.baja.sys.Property[] {
      s.getSpecialEvents().getProperty("meeting"), s.getSpecialEvents().getProperty("holiday"), s.getSpecialEvents().getProperty("christmasEve") });
    assertEquals(30, ((BStatusNumeric)s.getOutput(ten)).getValue(), 0.0);
    assertEquals(10, ((BStatusNumeric)s.getOutput(fifteen)).getValue(), 0.0);
    assertSame(meeting.getDay().getTimesInOrder()[0], s.getOutputSource(ten));

    BDaySchedule d = new BDaySchedule();
    assertTrue(d.add(BTime.make(8, 0, 0), BTime.make(12, 0, 0), new BStatusNumeric(1)));
    assertFalse(d.add(BTime.make(11, 0, 0), BTime.make(13, 0, 0), new BStatusNumeric(2)));
    assertFalse(d.add(BTime.make(14, 0, 0), BTime.make(13, 0, 0), new BStatusNumeric(2)));
    assertTrue(d.add(BTime.make(12, 0, 0), BTime.make(0, 0, 0), new BStatusNumeric(3)));
    assertEquals(2, d.getTimesInOrder().length);
  }

  /** The execute action sets out, nextTime and nextValue; a valid in overrides the schedule. */
  public static void executeSetsOutputs()
  {
    BNumericSchedule s = ScheduleJobs.makeWeekly();
    s.execute();
    BAbsTime now = Clock.time();
    assertTrue(s.getOut().equivalent(s.getOutput(now)));
    assertEquals(s.nextChange(now), s.getNextTime());
    assertTrue(s.getNextValue().equivalent(s.getOutput(s.getNextTime())));
    s.setIn(new BStatusNumeric(55));
    s.execute();
    assertEquals(55, s.getOut().getValue(), 0.0);
    assertEquals("in", s.getOutSource());
  }

  /**
   * The supervisor's schedule exported (a copy without links, stamped with its version) and
   * imported into the subordinate, which then gives the same outputs; a schedule of another kind
   * is refused.
   */
  public static void exportImport()
    throws Exception
  {
    BComponent root = new BComponent();
    BNumericSchedule sup = ScheduleJobs.makeWeekly();
    sup.setLastModified(BAbsTime.make(2026, BMonth.december, 1, 9, 0, 0, 0, BTimeZone.UTC));
    root.add("sup", sup);
    BScheduleExport exp = (BScheduleExport)Sys.getType("scheduleTest:TestScheduleExport").getInstance();
    exp.setSupervisorId("slot:/sup");
    root.add("export", exp);
    BNumericSchedule sub = new BNumericSchedule();
    root.add("sub", sub);
    BScheduleImportExt imp = (BScheduleImportExt)Sys.getType("scheduleTest:TestScheduleImport").getInstance();
    sub.add("ext", imp);
    BComponentSpace space = new BComponentSpace("test", null, null);
    space.setRootComponent(root);

    assertSame(sup, exp.getSupervisor());
    exp.execute();
    BAbstractSchedule exported = (BAbstractSchedule)exp.getClass().getField("sent").get(exp);
    assertNotSame(sup, exported);
    assertEquals(sup.getLastModified(), BScheduleDeviceExt.getVersionOf(exported));

    BAbsTime t = BAbsTime.make(2026, BMonth.december, 24, 12, 0, 0, 0, BTimeZone.UTC);
    assertTrue(sub.getOutput(t).getStatus().isNull());   // no events yet: its default, null
    imp.importSupervisor(exported);
    assertEquals(18, ((BStatusNumeric)sub.getOutput(t)).getValue(), 0.0);
    assertEquals(sup.getLastModified(), sub.getLastModified());
    assertEquals(1, sub.getSpecialEventsChildren().length);
    assertSame(imp, BScheduleDeviceExt.getExt(sub));

    try
    {
      imp.importSupervisor(new BBooleanSchedule());
      fail("a boolean schedule is not imported into a numeric one");
    }
    catch (IllegalStateException e)
    {
      assertTrue(e.getMessage(), e.getMessage().startsWith("Incompatible Schedules"));
    }
  }

  /**
   * The editor's save (ScheduleUtil.auditableCopyFrom) makes a schedule match an edited copy:
   * a new event is added, a removed one removed, a changed time range changed.
   */
  public static void auditableCopyMirrorsEdits()
  {
    BNumericSchedule live = ScheduleJobs.makeWeekly();
    BNumericSchedule edited = (BNumericSchedule)live.newCopy(true);
    edited.getSpecialEvents().remove("christmasEve");
    edited.getSpecialEvents().add("newYear", new BDailySchedule(new BDateSchedule(1, BMonth.JANUARY, 2027),
      BTime.make(0, 0, 0), BTime.make(0, 0, 0), new BStatusNumeric(12)));
    edited.getWeek().get(BWeekday.friday).getDay().getTimesInOrder()[1].setFinish(BTime.make(15, 0, 0));
    com.tridium.schedule.ScheduleUtil.auditableCopyFrom(live, edited, null);

    assertNull(live.getSpecialEvents().get("christmasEve"));
    assertNotNull(live.getSpecialEvents().get("newYear"));
    BAbsTime eve = BAbsTime.make(2026, BMonth.december, 24, 12, 0, 0, 0, BTimeZone.UTC);
    BAbsTime newYear = BAbsTime.make(2027, BMonth.january, 1, 16, 0, 0, 0, BTimeZone.UTC);
    BAbsTime friday = BAbsTime.make(2026, BMonth.december, 25, 16, 0, 0, 0, BTimeZone.UTC);
    assertEquals(16, ((BStatusNumeric)live.getOutput(eve)).getValue(), 0.0);
    assertEquals(12, ((BStatusNumeric)live.getOutput(newYear)).getValue(), 0.0);
    assertEquals(16, ((BStatusNumeric)live.getOutput(friday)).getValue(), 0.0);
  }

  /**
   * The date editors edit a date through its year, month, day and weekday schedules: what is set
   * on them is written back to the date (-1 for any), one value each.
   */
  public static void dateEditorModelWritesBack()
  {
    BDateSchedule date = new BDateSchedule(24, BMonth.DECEMBER, 2026);
    BYearSchedule year = date.getYearSchedule();
    assertFalse(year.getAlwaysEffective());
    assertEquals(2026, year.getYear());
    year.setYear(2027);
    assertEquals(2027, date.getYear());
    year.setAlwaysEffective(true);
    assertEquals(-1, date.getYear());

    BMonthSchedule month = date.getMonthSchedule();
    assertTrue(month.contains(BMonth.DECEMBER));
    month.add(BMonth.JANUARY);
    assertEquals(BMonth.JANUARY, date.getMonth());
    assertEquals(1, month.getSet().getOrdinals().length);

    BDayOfMonthSchedule dom = date.getDaySchedule();
    dom.clear();
    assertEquals(-1, date.getDay());
    assertTrue(date.getWeekdaySchedule().isEmpty());
    date.getWeekdaySchedule().add(BWeekday.friday.getOrdinal());
    assertEquals(BWeekday.friday.getOrdinal(), date.getWeekday());
    // any day of any year in january, on fridays only
    assertTrue(date.isEffective(day(2027, 1, 1)));
    assertFalse(date.isEffective(day(2027, 1, 2)));
    assertFalse(date.isEffective(day(2027, 2, 5)));
  }

  /**
   * Outside its effective period a weekly schedule gives its default output; the editor's
   * summary names where an output comes from; day triggers and the search for the next
   * (in)effective time.
   */
  public static void effectivePeriodSummaryAndTriggers()
  {
    BNumericSchedule s = ScheduleJobs.makeWeekly();
    BAbsTime nine = BAbsTime.make(2026, BMonth.december, 23, 9, 0, 0, 0, BTimeZone.UTC);
    BAbsTime eve = BAbsTime.make(2026, BMonth.december, 24, 11, 0, 0, 0, BTimeZone.UTC);
    assertEquals(21, ((BStatusNumeric)s.getOutput(nine)).getValue(), 0.0);
    assertTrue(s.isEffective(nine));
    assertFalse(s.isEffective(BAbsTime.make(2026, BMonth.december, 23, 7, 0, 0, 0, BTimeZone.UTC)));
    s.getEffective().setAlwaysEffective(false);
    s.getEffective().setStart(new BDateSchedule(24, BMonth.DECEMBER, 2026));
    s.getEffective().setEnd(new BDateSchedule(31, BMonth.DECEMBER, 2026));
    assertEquals(16, ((BStatusNumeric)s.getOutput(nine)).getValue(), 0.0);
    assertSame(s, s.getOutputSource(nine));
    assertFalse(s.isEffective(nine));
    assertTrue(s.isEffective(eve));
    assertEquals(18, ((BStatusNumeric)s.getOutput(eve)).getValue(), 0.0);
    String summary = s.getSummary(s.getOutputSource(eve));
    assertTrue(summary, summary.contains("christmasEve"));
    assertEquals(s.getDisplayName(BNumericSchedule.defaultOutput, null), s.getSummary(s));
    assertSame(s.getWeek().get(BWeekday.monday).getDay(), s.get(BWeekday.monday));

    BDaySchedule triggers = new BDaySchedule();
    triggers.addTrigger(7, 30);
    triggers.addTrigger(18, 0);
    assertEquals(2, triggers.getTimesInOrder().length);
    assertEquals(BTime.make(18, 0, 0), triggers.effectiveAt(BTime.make(18, 0, 0)).getStart());
    BDaySchedule day = s.get(BWeekday.wednesday);
    assertEquals(BTime.make(13, 0, 0), day.effectiveAt(BTime.make(15, 0, 0)).getStart());
    assertNull(day.effectiveAt(BTime.make(12, 30, 0)));

    // the first effective time of the week's wednesday from 07:00 to the next midnight, and the
    // first ineffective one from 09:00
    BAbstractSchedule wed = s.getWeek().get(BWeekday.wednesday);
    BAbsTime seven = BAbsTime.make(2026, BMonth.december, 23, 7, 0, 0, 0, BTimeZone.UTC);
    assertEquals(BAbsTime.make(2026, BMonth.december, 23, 8, 0, 0, 0, BTimeZone.UTC), wed.next(true, seven, midnight(2026, 12, 24)));
    assertEquals(BAbsTime.make(2026, BMonth.december, 23, 12, 0, 0, 0, BTimeZone.UTC), wed.next(false, nine, midnight(2026, 12, 24)));
    assertNull(wed.next(true, BAbsTime.make(2026, BMonth.december, 23, 17, 0, 0, 0, BTimeZone.UTC), midnight(2026, 12, 24)));
  }

  /**
   * The time widget of the schedule editors (a time field editor showing hours and minutes):
   * typed hours and minutes are saved as a time of day, kept within range; text that is no number
   * leaves a field as it was.
   */
  public static void timeWidgetParsesTypedTimes()
    throws Exception
  {
    BTimeWidget w = new BTimeWidget();
    w.loadValue(BTime.make(8, 30, 0));
    w.computePreferredSize();
    java.util.List<BTextField> fields = new java.util.ArrayList<BTextField>();
    textFields(w, fields);
    assertEquals(2, fields.size());
    assertEquals("08", fields.get(0).getText());
    assertEquals("30", fields.get(1).getText());
    assertEquals(BTime.make(8, 30, 0), w.saveValue());

    fields.get(0).setText("17");
    fields.get(1).setText("75");
    w.fieldModified();
    assertTrue(w.isModified());
    assertEquals(BTime.make(17, 59, 0), w.saveValue());
    fields.get(0).setText("x9");
    fields.get(1).setText("5");
    w.fieldModified();
    assertEquals(BTime.make(17, 5, 0), w.saveValue());

    // an absolute time keeps its date; the seconds, not shown, are saved as 0
    BAbsTime t = BAbsTime.make(2026, BMonth.december, 24, 10, 15, 42, 0, BTimeZone.UTC);
    w.loadValue(t);
    w.computePreferredSize();
    assertEquals(BAbsTime.make(2026, BMonth.december, 24, 10, 15, 0, 0, BTimeZone.UTC), w.saveValue());
  }

  /**
   * The time editor of a day's last event: a finish typed as 00:00 is the end of the day and is
   * saved as midnight.
   */
  public static void timeEditorKeepsAMidnightFinish()
  {
    BNumericSchedule s = ScheduleJobs.makeWeekly();
    BTimeSchedule last = s.get(BWeekday.wednesday).getTimesInOrder()[1];
    BTimeScheduleEd ed = new BTimeScheduleEd();
    ed.load(last, BTime.make(12, 0, 0), BTime.MIDNIGHT);
    ed.setReadonly(false);
    BTimeWidget finish = (BTimeWidget)((BComponent)ed.getChildWidgets()[0]).get("finish");
    finish.computePreferredSize();
    java.util.List<BTextField> fields = new java.util.ArrayList<BTextField>();
    textFields(finish, fields);
    fields.get(0).setText("00");
    fields.get(1).setText("00");
    finish.fieldModified();
    assertEquals(BTime.MIDNIGHT, last.getFinish());
  }

  /** Stepping a chronometer a day forward or back moves its weekday with its date. */
  public static void chronometerWeekdayFollowsItsDate()
  {
    com.tridium.schedule.Chronometer c = new com.tridium.schedule.Chronometer(day(2026, 12, 31));
    assertEquals(BWeekday.thursday, c.getWeekday());
    c.addDate();
    assertEquals(BWeekday.friday, c.getWeekday());
    c.subtractDate();
    c.subtractDate();
    assertEquals(BWeekday.wednesday, c.getWeekday());
  }

  /** The year editor ignores typed text that is no year: the schedule keeps any year. */
  public static void yearEditorIgnoresTextThatIsNoYear()
  {
    BYearSchedule s = new BYearSchedule();
    com.tridium.schedule.ui.BYearEd ed = new com.tridium.schedule.ui.BYearEd();
    ed.load(s);
    ((javax.baja.ui.BTextDropDown)ed.getContent()).setText("20x6");
    assertTrue(s.getAlwaysEffective());
  }

  /**
   * The month calendar keeps a link from each month it shows and none from the months it no
   * longer shows, however often it steps.
   */
  public static void calendarLinksOnlyTheMonthsItShows()
  {
    com.tridium.schedule.ui.BCalendarWidget cal = new com.tridium.schedule.ui.BCalendarWidget(true);
    cal.computePreferredSize();
    cal.setSize(cal.getPreferredWidth(), cal.getPreferredHeight());
    cal.doNextMonth();
    int shown = cal.getLinks(com.tridium.schedule.ui.BCalendarWidget.handleSelect).length;
    assertTrue(shown > 0);
    cal.doNextPage();
    cal.doPrevMonth();
    cal.doPrevPage();
    assertEquals(shown, cal.getLinks(com.tridium.schedule.ui.BCalendarWidget.handleSelect).length);
  }

  static void textFields(BWidget w, java.util.List<BTextField> out)
  {
    if (w instanceof BTextField) out.add((BTextField)w);
    BWidget[] kids = w.getChildWidgets();
    for (int i = 0; i < kids.length; ++i) textFields(kids[i], out);
  }
}
