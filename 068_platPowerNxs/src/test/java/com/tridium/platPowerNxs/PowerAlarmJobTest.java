package com.tridium.platPowerNxs;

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
 * The power monitor's poll (the station runs it every second) finds its UPS among the USB
 * devices and reads its 28-byte status: while the status says DC_OK nothing is raised; when primary power
 * is gone (battery still buffered) the power alarm support raises a fault record, and a UPS
 * that no longer answers raises the UPS alarm. The UPS's answers are the test's input (a UPS of the test
 * module).
 */
@RunWith(ModuleTestHome.InModule.class)
public class PowerAlarmJobTest
{
  public static class Checks
  {
    @Test public void primaryPowerLossRaisesAPlatformAlarm()
      throws Exception
    {
      BPowerMonitorPlatformServiceNxs ups = (BPowerMonitorPlatformServiceNxs)Sys.getType("platPowerTest:TestUps").getInstance();
      ups.setShutdownDelay(BRelTime.makeHours(1));
      BComponent root = new BComponent();
      root.add("PowerMonitor", ups);
      new BComponentSpace("station", null, null).setRootComponent(root);
      root.start();
      final ArrayList<BPlatformServiceAlarmRecord> records = new ArrayList<BPlatformServiceAlarmRecord>();
      ups.addPlatformServiceAlarmListener(new PlatformServiceAlarmListener()
      {
        public void platformServiceAlarmEvent(BPlatformServiceAlarmRecord r) { records.add(r); }
      });
      ups.doPrimaryTimerExpired();
      assertEquals("SN1", ups.getUpsSerialNumber());
      assertTrue(ups.getPrimaryPowerPresent());
      records.clear();

      ups.getClass().getField("status").set(ups, "BUFRD *BAT* BA>85           ");
      ups.doPrimaryTimerExpired();
      assertFalse(ups.getPrimaryPowerPresent());
      assertTrue(ups.getRunningOnBattery());
      assertEquals(1, records.size());
      assertEquals(BPlatformServiceSourceState.fault, records.get(0).getSourceState());
      assertEquals("Primary power lost, running on the UPS battery", records.get(0).getAlarmData().get("msgText").toString());

      // an answer of the wrong length: the UPS is looked for again, and is gone
      ups.getClass().getField("status").set(ups, "short");
      ups.doPrimaryTimerExpired();
      ups.getClass().getField("devices").setInt(ups, 1);
      ups.doPrimaryTimerExpired();
      assertEquals(BPlatformServiceSourceState.fault, records.get(records.size() - 1).getSourceState());
      assertEquals("UPS not responding", records.get(records.size() - 1).getAlarmData().get("msgText").toString());
      root.stop();
    }
  }
}
