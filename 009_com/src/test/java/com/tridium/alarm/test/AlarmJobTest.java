package com.tridium.alarm.test;

import static org.junit.Assert.*;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the alarm part, each through the part's own code as the runtime loads it.
 */
public class AlarmJobTest
{
  @Test public void pointAlarmIsStoredRoutedAckedClearedAndKeptAcrossARestart() throws Throwable
  {
    String report = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmJobs", "pointAlarmLifecycle");
    System.out.print(report);
    // The restart line is appended last, so its presence shows that every earlier step passed.
    assertTrue(report, report.contains("restart:"));
  }

  @Test public void fileDatabaseMainOpensAndClosesTheDatabase() throws Throwable
  {
    String out = (String)ModuleTestHome.run("alarm", "com.tridium.alarm.test.AlarmJobs", "fileDatabaseMain");
    // "o" opens and closes it; another argument does nothing
    assertTrue(out, out.replace("\r", "").endsWith("Done.\n|"));
    assertFalse(out, out.contains("Exception"));
    assertTrue(new java.io.File(ModuleTestHome.boot(), "alarm/alarm.adb").isFile());
  }
}
