package com.tridium.schedule.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import com.tridium.sys.ModuleTestHome;

/**
 * The jobs of the schedule part, each through the part's own code as the runtime loads it.
 */
public class ScheduleJobTest
{
  @Test public void weeklyScheduleGivesEventOutputsAndNextChanges() throws Throwable
  {
    String report = (String)ModuleTestHome.run("schedule", "com.tridium.schedule.test.ScheduleJobs", "weeklyScheduleJob");
    assertTrue(report, report.contains("thursday"));
  }

  @Test public void scheduleEditorViewOpensOnTheWeeklySchedule() throws Throwable
  {
    String out = (String)ModuleTestHome.run("schedule", "com.tridium.schedule.test.ScheduleJobs", "editorView");
    // the seven days of the week, and the one day of the special event editor
    assertTrue(out, out.contains(", 8 day sliders, "));
    assertTrue(out, out.contains("row: | christmasEve | 24-Dec-2026\n"));
    // The count is read from the report's "N day sliders, M colours" line. 20 or more distinct
    // colours shows the view was painted, not left a single background.
    int colours = Integer.parseInt(out.replaceAll("(?s).* day sliders, (\\d+) colours.*", "$1"));
    assertTrue(out, colours >= 20);
  }

  @Test public void driverMenuAgentsRunTheImportAndTheExport() throws Throwable
  {
    String out = (String)ModuleTestHome.run("schedule", "com.tridium.schedule.test.ScheduleJobs", "driverMenus");
    assertEquals("ImportCommand\nExportCommand\n", out);
  }

  @Test public void scheduleUtilMainRunsAsItsCodeDoes() throws Throwable
  {
    // Booting first lets Sys.loadClass find the module.
    ModuleTestHome.boot();
    // System.out and System.err both go into one buffer, so output printed to either one counts.
    // The finally restores them even when invoke throws.
    PrintStream oldOut = System.out, oldErr = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    System.setErr(new PrintStream(buf, true));
    try
    {
      // The cast to Object passes the empty array as main's single String[] argument, not as the
      // varargs array of invoke.
      javax.baja.sys.Sys.loadClass("schedule", "com.tridium.schedule.ScheduleUtil")
        .getMethod("main", String[].class).invoke(null, (Object)new String[0]);
    }
    finally
    {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    // its main copies one empty component onto another: nothing differs, nothing is printed
    assertEquals("", buf.toString());
  }
}
