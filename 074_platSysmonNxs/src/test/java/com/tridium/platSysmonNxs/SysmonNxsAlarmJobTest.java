package com.tridium.platSysmonNxs;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.BPlatformServiceSourceState;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;
import com.tridium.sys.ModuleTestHome;

/**
 * The hardware monitor, started as a station starts it, polls a board whose readings are the
 * test's input (a board of the test module: the native library that reads them is not
 * shipped): the CPU temperature's alarm goes to its listener even when the board read of the
 * same poll fails.
 */
@RunWith(ModuleTestHome.InModule.class)
public class SysmonNxsAlarmJobTest
{
  public static class Checks
  {
    @Test public void cpuAlarmFiresWhenTheBoardReadOfThePollFails()
      throws Exception
    {
      BHardwareMonitorNxsPlatformService hw = (BHardwareMonitorNxsPlatformService)Sys.getType("platSysmonNxsTest:TestBoard").getInstance();
      // only the test polls: the timer's first poll is a quarter hour away
      hw.setSysmonPollRate(BRelTime.makeMinutes(15));
      BComponent root = new BComponent();
      root.add("HardwareMonitor", hw);
      new BComponentSpace("station", null, null).setRootComponent(root);
      root.start();
      final ArrayList<BPlatformServiceAlarmRecord> records = new ArrayList<BPlatformServiceAlarmRecord>();
      hw.addPlatformServiceAlarmListener(new PlatformServiceAlarmListener()
      {
        public void platformServiceAlarmEvent(BPlatformServiceAlarmRecord r) { records.add(r); }
      });
      hw.doStationStarted(null);

      hw.doPoll(null);
      assertEquals(0, records.size());

      // the CPU goes above its limit in the poll whose board read fails
      hw.getClass().getField("cpu").setInt(hw, 80);
      hw.getClass().getField("board").setInt(hw, -32001);
      hw.doPoll(null);
      assertEquals(1, records.size());
      assertEquals(BPlatformServiceSourceState.fault, records.get(0).getSourceState());
      assertEquals("cpu temperature", records.get(0).getAlarmData().get("alarmType").toString());
      assertEquals(80f, hw.getCpuTemp(), 0f);
      assertEquals(40f, hw.getBoardTemp(), 0f);
      root.stop();
    }
  }
}
