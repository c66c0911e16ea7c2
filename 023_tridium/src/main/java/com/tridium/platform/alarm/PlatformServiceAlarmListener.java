package com.tridium.platform.alarm;

/**
 * PlatformServiceAlarmListener hears the alarm records that a platform service raises.
 */
public interface PlatformServiceAlarmListener
{
  public void platformServiceAlarmEvent(BPlatformServiceAlarmRecord record);
}
