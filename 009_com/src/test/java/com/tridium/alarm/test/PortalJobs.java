package com.tridium.alarm.test;

import static org.junit.Assert.*;

import javax.baja.naming.BOrd;

import com.tridium.alarm.ui.portal.BAlarmPortalOptions;
import com.tridium.alarm.ui.portal.BConsoleRecord;
import com.tridium.alarm.ui.portal.BConsoleRecordList;

/**
 * The alarm portal's options, run in the runtime that ModuleTestHome boots.
 */
public final class PortalJobs
{
  /**
   * The portal's options start with no console; a list of two consoles reads back from its string
   * form in order, a console saved without its foxs flag reads as plain fox.
   */
  public static void optionsRules() throws Exception
  {
    assertEquals(0, new BAlarmPortalOptions().getConsoleList().size());
    BConsoleRecordList list = BConsoleRecordList.make(new BConsoleRecord(BOrd.make("ip:127.0.0.2"), 1911, false, BOrd.make("slot:/console")));
    list = BConsoleRecordList.add(list, new BConsoleRecord(BOrd.make("ip:plant"), 4911, true, BOrd.make("slot:/Alarms/console")));
    BConsoleRecordList back = (BConsoleRecordList)BConsoleRecordList.DEFAULT.decodeFromString(list.encodeToString());
    assertEquals(2, back.size());
    assertEquals("ip:plant", back.get(1).getHostOrd().toString());
    assertEquals(4911, back.get(1).getPort());
    assertTrue(back.get(1).getUseFoxs());
    assertEquals("slot:/console", back.get(0).getConsoleOrd().toString());
    BConsoleRecord old = (BConsoleRecord)new BConsoleRecord().decodeFromString("ip:plant\\1911\\slot:/console");
    assertFalse(old.getUseFoxs());
  }
}
