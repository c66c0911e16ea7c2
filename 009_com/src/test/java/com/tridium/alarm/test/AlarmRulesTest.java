package com.tridium.alarm.test;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The rules of alarm records, transitions, priorities and databases, run in the booted runtime.
 */
public class AlarmRulesTest
{
  @Test public void recordEncodingKeepsEveryPropertyAndRefusesOtherVersions() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "recordEncoding"); }

  @Test public void ackAndNormalTransitionsDecideWhetherAnAlarmIsOpen() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "ackAndNormalTransitions"); }

  @Test public void alarmClassPrioritiesAreByTransitionWithinRange() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "priorities"); }

  @Test public void databasesAnswerQueriesByTimeAndSource() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "databaseQueries"); }

  @Test public void aChangeOfStateAlarmGoesToTheDefaultClassAndBackToNormal() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "changeOfState"); }

  @Test public void fieldEditorsReloadAfterReadonly() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "fieldEditorsReloadAfterReadonly"); }

  @Test public void outOfRangeReturnDelayRestartsWhenTheValueGoesBackAboveTheLimit() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "outOfRangeReturnDelay"); }

  @Test public void trayIconShownTwiceStaysShown() throws Throwable { ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmRules", "trayIconShownTwiceStaysShown"); }
}
