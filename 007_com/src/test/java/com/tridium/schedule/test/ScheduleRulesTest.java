package com.tridium.schedule.test;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The rules of the schedules: matching of weekdays, date ranges and custom dates, the priority
 * of special events, the control outputs, and export, import and the editor's copy.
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
}
