package com.tridium.platform.daemon.message;

import javax.baja.sys.BAbsTime;
import javax.baja.timezone.BTimeZone;

/**
 * UpdateTimeMessage asks the platform daemon to set its host's time and time zone.
 */
public class UpdateTimeMessage
  extends XmlResponseMessage
{
  public UpdateTimeMessage(BAbsTime time, String timeZoneName, BTimeZone timeZone)
  {
    this.time = time;
    this.timeZoneName = timeZoneName;
    this.timeZone = timeZone;
  }

  public String getMessageString()
  {
    // The time goes as epoch milliseconds. A given name wins over the zone's id, so timeZone may
    // be null only when a name is given.
    return "time?update=true&millis=" + time.getMillis() + "&timeZone=" + urlEncode(timeZoneName == null ? timeZone.getId() : timeZoneName);
  }

  private final BAbsTime time;
  private final String timeZoneName;
  private final BTimeZone timeZone;
}
