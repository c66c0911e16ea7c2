package com.tridium.platPowerTest;

import com.tridium.platPowerNxs.BPowerMonitorPlatformServiceNxs;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A UPS for the power monitor's tests, on USB device 1 of the devices there are: its status
 * and the device count are the public fields the test sets.
 */
public class BTestUps extends BPowerMonitorPlatformServiceNxs
{
  public String status = "DC_OK BUFRD BA>85           ";
  public int devices = 2;
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestUps.class);
  protected void loadLibraries() {}
  protected int getNumberOfDevices() { return devices; }
  protected String getDeviceSerialNumber(int i) { return "SN" + i; }
  protected String getDeviceDescription(int i) { return i == 1 ? "SITOP DC-UPS" : "keyboard"; }
  protected int openReadClose(int index, byte[] in)
  {
    byte[] b = status.getBytes();
    System.arraycopy(b, 0, in, 0, Math.min(b.length, in.length));
    return b.length;
  }
}
