package com.tridium.schedule.test;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The rules of the schedules: matching of weekdays, date ranges and custom dates, the priority
 * of special events, the control outputs, export, import and the editor's copy, and the editors'
 * date model, effective period, summary, day triggers and time widget.
 */
public class ScheduleRulesTest
{
  static void rule(String name) throws Throwable { ModuleTestHome.run("schedule", "com.tridium.schedule.test.ScheduleRules", name); }

  @Test public void weekdayMatching() throws Throwable { rule("weekdayMatching"); }
  @Test public void dateRangeMatching() throws Throwable { rule("dateRangeMatching"); }
  @Test public void customMatching() throws Throwable { rule("customMatching"); }
  @Test public void specialEventPriority() throws Throwable { rule("specialEventPriority"); }
  @Test public void executeSetsOutputs() throws Throwable { rule("executeSetsOutputs"); }
  @Test public void exportImport() throws Throwable { rule("exportImport"); }
  @Test public void auditableCopyMirrorsEdits() throws Throwable { rule("auditableCopyMirrorsEdits"); }
  @Test public void dateEditorModelWritesBack() throws Throwable { rule("dateEditorModelWritesBack"); }
  @Test public void effectivePeriodSummaryAndTriggers() throws Throwable { rule("effectivePeriodSummaryAndTriggers"); }
  @Test public void timeEditorKeepsAMidnightFinish() throws Throwable { rule("timeEditorKeepsAMidnightFinish"); }
  @Test public void timeWidgetParsesTypedTimes() throws Throwable { rule("timeWidgetParsesTypedTimes"); }
  @Test public void chronometerWeekdayFollowsItsDate() throws Throwable { rule("chronometerWeekdayFollowsItsDate"); }
  @Test public void yearEditorIgnoresTextThatIsNoYear() throws Throwable { rule("yearEditorIgnoresTextThatIsNoYear"); }
  @Test public void calendarLinksOnlyTheMonthsItShows() throws Throwable { rule("calendarLinksOnlyTheMonthsItShows"); }
}
