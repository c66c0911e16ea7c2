/*
 * Reports hardware monitor readings on NX hosts running Windows, delegating each reading to native
 * methods in the sysmonNx library. The library is loaded in loadLibraries, and the native methods
 * cannot be bound until then. Opening and closing do no work here.
 */
package com.tridium.platSysmonNx;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 This service provides access to hardware monitor data via a sysmonNx.dll compiled for Windows.
 */
public class BHardwareMonitorNxPlatformServiceWin32 extends BHardwareMonitorNxPlatformService
{
/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHardwareMonitorNxPlatformServiceWin32.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Validity
////////////////////////////////////////////////////////////////

  public boolean isValidPlatform()
  {
    String hostId = Nre.getHostId();
    // The first three characters of the host id are compared, so "NX-1234" passes; an id shorter
    // than three characters makes substring throw instead of returning false.
    String board = hostId.substring(0,3);
    return board.equals("NX-");
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

   public int getSlotFlags() { return 0; }

////////////////////////////////////////////////////////////////
// Life Cycle
////////////////////////////////////////////////////////////////

  protected void loadLibraries()
  {
    log.trace("Loading sysmonNx.dll...");
    // On Windows the name "sysmonNx" resolves to sysmonNx.dll on the library path; an
    // UnsatisfiedLinkError here leaves every native method below unusable.
    System.loadLibrary("sysmonNx");
  }

  public int open()
  {
    // No setup is performed, and 0 is always returned.
    return 0;
  }

  public void close()
  {
    // nothing needed here
  }

////////////////////////////////////////////////////////////////
// Baja API Methods
////////////////////////////////////////////////////////////////

  public native int driverOpenCode();

  /**
   * Each native method is implemented inside the loaded sysmonNx library.
   */
  public native int getCpuTemperature();

  public native float getVoltage(int channelNum);

  public native float getFanSpd(int fanNum);
}
