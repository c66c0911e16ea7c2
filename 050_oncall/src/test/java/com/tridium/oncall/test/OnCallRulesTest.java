package com.tridium.oncall.test;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The rules the on-call routing rests on, run in the booted runtime.
 */
public class OnCallRulesTest
{
  /**
   * Each test runs one static method of OnCallRules, named by string, in the booted onCall module;
   * renaming a method there means changing its string here.
   */
  @Test public void theScheduleOutputPicksTheCallListAndAHandOverPassesOpenAlarms() throws Throwable { ModuleTestHome.run("onCall", "com.tridium.oncall.test.OnCallRules", "shiftSelection"); }

  @Test public void renamingOrDeletingACallListUpdatesTheSchedules() throws Throwable { ModuleTestHome.run("onCall", "com.tridium.oncall.test.OnCallRules", "listEdits"); }

  @Test public void unacknowledgedAlarmsEscalateByPriorityAfterTheDelay() throws Throwable { ModuleTestHome.run("onCall", "com.tridium.oncall.test.OnCallRules", "escalation"); }

  @Test public void faultedOrDisabledContactsAreSkippedAndUserEventsReachThem() throws Throwable { ModuleTestHome.run("onCall", "com.tridium.oncall.test.OnCallRules", "contacts"); }

  @Test public void linksComeFromOneAlarmClassAndRotationShiftsPriorities() throws Throwable { ModuleTestHome.run("onCall", "com.tridium.oncall.test.OnCallRules", "linksAndRotation"); }
}
