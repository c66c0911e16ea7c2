/*
 * Implements device access on Windows by loading two native libraries and forwarding device
 * enumeration, description and serial lookup, and the single open-read-close reply to static
 * native methods. It registers its own Type through the same array-descriptor class lookup as its
 * parent. isValidPlatform always returns false.
 */
package com.tridium.platPowerNxs;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BPowerMonitorPlatformServiceNxsWin32
  extends BPowerMonitorPlatformServiceNxs
{
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  static Class win32ServiceClass;

  static
  {

    Class c = win32ServiceClass;

    if (c == null)
    {

      // The static initializer runs before TYPE below, so win32ServiceClass is set before
      // Sys.loadType reads it.
      c = loadClass("[Lcom.tridium.platPowerNxs.BPowerMonitorPlatformServiceNxsWin32;", false);

      win32ServiceClass = c;
    }

  }

  public static final Type TYPE =
    Sys.loadType(win32ServiceClass);

  public Type getType() { return TYPE; }

  public boolean isValidPlatform() { return false; }

  public int getSlotFlags() { return 0; }

  protected void loadLibraries()
  {
    // Both libraries load in this order before the parent's first poll calls the native methods.
    System.loadLibrary("FTD2XX");
    System.loadLibrary("platPowerNxs");
  }

  protected int getNumberOfDevices()
  {
    return getNumberOfDevices0();
  }

  protected String getDeviceSerialNumber(int i)
  {
    return getDeviceSerialNumber0(i);
  }

  protected String getDeviceDescription(int i)
  {
    return getDeviceDescription0(i);
  }

  /**
   * Must return 28, the full buffer length, for the parent to accept the reply.
   */
  public int openReadClose(int usbDeviceIndex, byte[] inbuf)
  {
    return openReadClose0(usbDeviceIndex, inbuf);
  }

  public static native int getNumberOfDevices0();

  public static native String getDeviceSerialNumber0(int i);

  public static native String getDeviceDescription0(int i);

  public static native int openReadClose0(int usbDeviceIndex, byte inbuf[]);


  static Class loadClass(String s, boolean flag)
  {
    try
    {
      Class c = Class.forName(s);
      if (flag == false)
        c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException ex)
    {
      String s1 = ex.getMessage();
      throw new NoClassDefFoundError(s1);
    }
  }

}
