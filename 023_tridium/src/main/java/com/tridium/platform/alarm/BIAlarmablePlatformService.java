package com.tridium.platform.alarm;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIAlarmablePlatformService is a platform service that raises alarm records to the listeners
 * added to it.
 */
public interface BIAlarmablePlatformService
  extends BInterface
{
  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener listener);
  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener listener);
  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord record);
  public BBoolean ackAlarm(BPlatformServiceAlarmRecord record);

  public static final Type TYPE = Sys.loadType(BIAlarmablePlatformService.class);
}
