package com.tridium.platform.ntp;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNtpPlatformService is the service that runs the host's NTP client. It
 * starts disabled; poll() records when its state was last read.
 */
public class BNtpPlatformService
  extends BAbstractService
{
  /**
   * Defaults to false, so the client starts disabled.
   */
  public static final Property enabled = newProperty(0, false, null);

  /**
   * Transient and read-only, so it is not saved with the station. It stays BAbsTime.NULL until the
   * first poll.
   */
  public static final Property lastPoll = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastPoll() { return (BAbsTime)get(lastPoll); }
  public void setLastPoll(BAbsTime v) { set(lastPoll, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNtpPlatformService.class);

  /**
   * Reads the NTP client's state (here: its enabled property) and notes the time.
   */
  public void poll()
  {
    // The time recorded is the station's clock.
    setLastPoll(Clock.time());
  }
}
