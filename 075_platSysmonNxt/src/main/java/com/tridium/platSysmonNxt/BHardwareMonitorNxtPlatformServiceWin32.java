/*
 * Backs the hardware monitor service with native driver calls. It loads a system DLL by absolute
 * path and then the sysmonNxt library, and forwards open, close and read to native methods. Each
 * result keeps the inherited open flag in step, with zero meaning success. The platform check
 * accepts only one host model name.
 */
package com.tridium.platSysmonNxt;

import com.tridium.sys.Nre;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHardwareMonitorNxtPlatformServiceWin32 is the Win32 specific extension of the
 * BHardwareMonitorNxtPlatformService abstract base class.
 */
public class BHardwareMonitorNxtPlatformServiceWin32
        extends BHardwareMonitorNxtPlatformService
{
  public Type getType()
  {
    return TYPE;
  }

  ////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BHardwareMonitorNxtPlatformServiceWin32.class);

  /**
   * True only when the host model equals this name, ignoring case.
   */
  public boolean isValidPlatform()
  {
    String model = Nre.getHostModel();
    return model.equalsIgnoreCase("JNXT");
  }

  public int getSlotFlags()
  {
    return 0x00000000;
  }

  protected void loadLibraries()
  {
    // The absolute-path DLL is loaded first, then the library found by name on the library path.
    System.load("c:\\windows\\system32\\dmmcl.dll");
    System.loadLibrary("sysmonNxt");
  }

  // *********** sysmon_drv interface

  protected int open()
  {
    // Only a zero result marks the driver open; otherwise doPoll retries on its next tick.
    int result = open0();
    if (result == 0)
      open = true;
    return result;
  }

  protected int close()
  {
    // Only a zero result clears the open flag.
    int result = close0();
    if (result == 0)
      open = false;
    return result;
  }

  protected int readTemperatures(int[] temperatures)
  {
    return readTemperatures0(temperatures);
  }

  // native methods
  private final native int open0();

  private final native int close0();

  private final native int readTemperatures0(int[] temperatures);

}
