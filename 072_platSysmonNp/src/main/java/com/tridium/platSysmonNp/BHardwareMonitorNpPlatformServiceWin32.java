/*
 * Hardware monitor platform service for hosts whose ID starts with "NP": it loads the sysmonNp
 * native library and reads CPU temperature, voltages and fan speeds through native methods.
 */
package com.tridium.platSysmonNp;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BHardwareMonitorNpPlatformServiceWin32 extends BHardwareMonitorNpPlatformService
{
  public Type getType() { return TYPE; }

  protected void loadLibraries()
  {
    log.trace("Loading sysmonNp.dll...");
    // On Windows the JVM maps "sysmonNp" to sysmonNp.dll on java.library.path; until it loads,
    // every native call below throws UnsatisfiedLinkError.
    System.loadLibrary("sysmonNp");
  }

  public boolean isValidPlatform()
  {
    // The check is case-sensitive, so a host ID of "np..." is rejected.
    return Nre.getHostId().startsWith("NP");
  }

  ///////////////////////////////////////////////////////////////////////////
  // FrozenSlots
  ///////////////////////////////////////////////////////////////////////////

  public int getSlotFlags()
  {
    return 0;
  }

  ///////////////////////////////////////////////////////////////////////////
  // open() and close()
  ///////////////////////////////////////////////////////////////////////////

  public int open() { return 0; }
  /**
   * Both are no-ops: open reports 0 without any native call, and close releases nothing.
   */
  public void close() {}

  /**
   * Returns the CPU temperature.
   */
  public native int getCpuTemperature();

  /**
   * Returns the voltage read from the specified index channel.
   */
  public native float getVoltage(int index);

  /**
   * Returns the fan speed at the specified index channel.
   */
  public native float getFanSpd(int index);

  public native int driverOpenCode();

  ///////////////////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHardwareMonitorNpPlatformServiceWin32.class);
}
