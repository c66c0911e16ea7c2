package com.tridium.platSysmonNp;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.BPlatformServiceSourceState;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;
import com.tridium.sys.ModuleTestHome;

/**
 * The hardware monitor, started as a station starts it, polls a board whose CPU runs above the
 * temperature limit: the temperature's alarm support raises a fault record through its proxy
 * to the listener; back below the limit it raises the return to normal. The board's readings
 * are the test's input (a board of the test module: the native library that reads them is not
 * shipped).
 */
@RunWith(ModuleTestHome.InModule.class)
public class SysmonAlarmJobTest
{
  public static class Checks
  {
    @Test public void temperatureOutOfRangeRaisesAPlatformAlarm()
      throws Exception
    {
      BHardwareMonitorNpPlatformService board = (BHardwareMonitorNpPlatformService)Sys.getType("platSysmonNpTest:TestBoard").getInstance();
      // only the test polls: the timer's first poll (15 s by default, sooner than a loaded machine may take) is an hour away
      board.setSysmonPollRate(javax.baja.sys.BRelTime.makeHours(1));
      BComponent root = new BComponent();
      root.add("HardwareMonitor", board);
      new BComponentSpace("station", null, null).setRootComponent(root);
      root.start();
      final ArrayList<BPlatformServiceAlarmRecord> records = new ArrayList<BPlatformServiceAlarmRecord>();
      board.addPlatformServiceAlarmListener(new PlatformServiceAlarmListener()
      {
        public void platformServiceAlarmEvent(BPlatformServiceAlarmRecord r) { records.add(r); }
      });
      board.doStationStarted(null);

      board.doSysmonTimerExpired();
      // a healthy first poll: the fans (whose last reading was 0) go to normal, nothing faults
      for (BPlatformServiceAlarmRecord r : records) assertEquals(BPlatformServiceSourceState.normal, r.getSourceState());
      records.clear();

      board.getClass().getField("temperature").setInt(board, 75);
      board.doSysmonTimerExpired();
      assertEquals(1, records.size());
      BPlatformServiceAlarmRecord fault = records.get(0);
      assertEquals(BPlatformServiceSourceState.fault, fault.getSourceState());
      assertEquals("temperature", fault.getAlarmData().get("alarmType").toString());
      assertEquals("CPU temperature above its limit", fault.getAlarmData().get("msgText").toString());
      assertEquals(75f, board.getCpuTemp(), 0f);

      board.getClass().getField("temperature").setInt(board, 50);
      board.doSysmonTimerExpired();
      assertEquals(2, records.size());
      assertEquals(BPlatformServiceSourceState.normal, records.get(1).getSourceState());
      assertEquals("CPU temperature back within its limit", records.get(1).getAlarmData().get("msgText").toString());
      root.stop();
    }
  }
}
