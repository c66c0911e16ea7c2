package com.tridium.schedule.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The web schedulers, each served on a schedule made here and edited through the form it shows.
 */
public class ScheduleHxTest
{
  /**
   * Runs one job of ScheduleHxJobs through the loaded "schedule" module. The job returns its
   * report as a string, and each test below searches that report.
   */
  static String run(String job) throws Throwable
  {
    return (String)ModuleTestHome.run("schedule", "com.tridium.schedule.test.ScheduleHxJobs", job);
  }

  @Test public void weeklySchedulerAddsAnEventAndRefusesOneThatEndsBeforeItStarts() throws Throwable
  {
    String r = run("weeklyScheduler");
    assertTrue(r, r.contains("--- posted: 302"));
    // The refusal must come right after the wednesday line. This shows that the refused
    // 21:00-20:00 post left the day's three events as they were.
    assertTrue(r, r.contains("wednesday: 8:00 AM-12:00 PM=21.00 1:00 PM-5:00 PM=20.00 6:00 PM-8:00 PM=19.00\n--- posted 21:00-20:00: refused: Start Time must be before Finish Time"));
    // the add links run as script in an href: their quotes are the page's, not escaped twice
    assertTrue(r, r.contains("<a href='javascript:hx.setFormValue(&quot;add&quot;, &quot;3&quot;);hx.fireEvent(&quot;&quot;,&quot;BHxScheduler-ChangeViewCommand&quot;);'>"));
    // 18:00 is 18/24 = 75% of the day, and the two-hour event to 20:00 is 2/24 = 8.333334% high.
    // The last digit comes from float rounding.
    assertTrue(r, r.contains("top:75.0%;height:8.333334%;' onclick='hx.setFormValue(\"modify\", \"3,2\")"));
  }

  @Test public void specialEventsAddADateEventAndItsEvent() throws Throwable
  {
    String r = run("specialEvents");
    assertTrue(r, r.contains("special event boxingDay: 26-Dec-*\nspecial event christmasEve: 24-Dec-2026"));
    // 10:00 on 26 december 2026 falls inside boxingDay's 9:00-12:00, so the output is that event's
    // 17 and not the week's.
    assertTrue(r, r.contains("boxingDay: 9:00 AM-12:00 PM=17.00\noutput at 26-Dec-26 10:00 AM UTC: 17.00 {ok}"));
  }

  @Test public void specialEventKeepsItsEventWhenTheModifiedOutputIsRefused() throws Throwable
  {
    String r = run("specialEventModifiedWithABadOutput");
    assertTrue(r, r.startsWith("posted: refused: "));
    // The refused post must leave the special event with its old 10:00-14:00 at 18.
    assertTrue(r, r.endsWith("\nchristmasEve: 10:00 AM-2:00 PM=18.00"));
  }

  @Test public void calendarSchedulerAddsAWeekAndDayEvent() throws Throwable
  {
    String r = run("calendarScheduler");
    assertTrue(r, r.contains("laborDay: weekday 1 week 1 month 8"));
    // "month 8" is september, counting months from 0. 6 september 2027 is the first monday of that
    // month, and 13 september is in week 2.
    assertTrue(r, r.contains("in effect 06-Sep-27 12:00 PM UTC: true\nin effect 13-Sep-27 12:00 PM UTC: false"));
    assertTrue(r, r.contains(">laborDay</div>"));
  }

  @Test public void currentDaySummaryDrawsTodaysEventInAPxPage() throws Throwable
  {
    String r = run("currentDaySummary");
    assertTrue(r, r.startsWith("hx:HxPxView\n200 "));
    // The 8:00-12:00 event at 21 starts at 8/24 = 33.333336% of the day and is 4/24 = 16.666668%
    // wide.
    assertTrue(r, r.contains("left:33.333336%; width:16.666668%; "));
    assertTrue(r, r.contains("background:#666699; '><div style='padding:2px;'>21.0</div>"));
  }
}
