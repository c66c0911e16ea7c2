package com.tridium.platSysmonNpTest;

import com.tridium.platSysmonNp.BHardwareMonitorNpPlatformService;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A board for the hardware monitor's tests: its readings are the public fields the test sets.
 */
public class BTestBoard extends BHardwareMonitorNpPlatformService
{
  /**
   * Tests set this field, and getCpuTemperature returns it as the board's reading.
   */
  public int temperature = 45;
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestBoard.class);
  protected void loadLibraries() {}
  public int open() { return 0; }
  public void close() {}
  public int driverOpenCode() { return 0; }
  public int getCpuTemperature() { return temperature; }
  public float getFanSpd(int fan) { return 5000f; }
  /**
   * Only indexes 0 to 3 are valid; any other index throws ArrayIndexOutOfBoundsException.
   */
  public float getVoltage(int v) { return new float[] { 12f, 5f, 3.3f, 2.2f }[v]; }
}
