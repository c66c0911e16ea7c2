package com.tridium.smartTableHx.test;

import org.junit.Test;

import com.tridium.sys.ModuleTestHome;

import static org.junit.Assert.*;

/**
 * The smart table hx part's editor on a runtime booted behind the licence check (ModuleTestHome).
 */
public class SmartTableTest
{
  @Test(timeout = 120000) public void daysOfWeekEditorWritesOneBoxADayAndSavesThePostedDays() throws Throwable
  {
    String r = (String)ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableJobs", "daysOfWeekEditor");
    String[] parts = r.split("\n");
    // the editor is the agent registered on baja:DaysOfWeekBits
    assertEquals(r, "smartTableHx:HxDaysOfWeekBitsFE", parts[0]);
    // seven boxes named by the scoped weekday ordinal; Monday (1) and Friday (5) ticked
    for (int i=0; i<7; ++i) assertTrue(r, r.contains("name='occupiedDays." + i + "'"));
    assertEquals(r, 7, r.split("<input type='checkbox'", -1).length - 1);
    assertEquals(r, 2, r.split("checked", -1).length - 1);
    assertTrue(r, r.contains("name='occupiedDays.1' checked") && r.contains("name='occupiedDays.5' checked"));
    // posted: Sunday and Wednesday "on" set bits 0 and 3; Thursday's "yes" sets nothing
    assertEquals(r, "9", parts[parts.length - 1]);
  }

  @Test(timeout = 120000) public void editorsSaveThePostedFormValues() throws Throwable
  {
    ModuleTestHome.run("smartTableHx", "com.tridium.smartTableHx.test.SmartTableRules", "fontFormValues");
  }
}
