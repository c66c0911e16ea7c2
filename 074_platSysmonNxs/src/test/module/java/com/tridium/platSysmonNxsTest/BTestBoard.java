package com.tridium.platSysmonNxsTest;

import com.tridium.platSysmonNxs.BHardwareMonitorNxsPlatformService;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A board for the hardware monitor's tests: its readings are the public fields the test sets.
 */
public class BTestBoard extends BHardwareMonitorNxsPlatformService
{
  public int cpu = 50;
  public int board = 40;
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestBoard.class);
  protected void loadLibraries() {}
  protected int open() { return 1; }
  protected void close() {}
  protected int readCpuTemperature() { return cpu; }
  protected int readBoardTemperature() { return board; }
}
