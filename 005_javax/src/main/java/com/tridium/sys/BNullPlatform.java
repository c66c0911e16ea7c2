package com.tridium.sys;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNullPlatform is a BIPlatform that is used when we
 * don't select a more specific one.
 *
 */
public class BNullPlatform
  extends BObject
  implements BIPlatform
{
  ////////////////////////////////////////////////////////////////
  // BIPlatform
  ////////////////////////////////////////////////////////////////

  /**
   * Init the platform.
   */
  public void initPlatform()
  {
  }

  /**
   * Do any platform specific work once the station has started.
   */
  public void stationStarted()
  {
  }

  /**
   * Poll the platform for information.
   */
  public void poll()
  {
  }

  /**
   * CPU utilization.
   */
  public int getCpuUsage()
  {
    // With no platform support, CPU and memory figures are reported as zero.
    return 0;
  }

  /**
   * Total system memory.
   */
  public int getTotalMemory()
  {
    return 0;
  }

  /**
   * Memory used by the system.
   */
  public int getMemoryUsage()
  {
    return 0;
  }

  /**
   * Return whether the platform uses a flash file system.
   */
  public boolean isFlashFileSystem()
  {
    return false;
  }

  /**
   * Look up auto-save configuration.
   */
  public boolean isStationAutoSaveEnabled()
  {
    // Auto-save stays on under this platform.
    return true;
  }

  /**
   * Get auto-save configuration.
   */
  public long getStationAutoSaveFrequency()
  {
    // Auto-save period in milliseconds: 3600000 ms is one hour.
    return 3600000L;
  }
  
  /**
   * Get station backup count.
   */
  public int getStationSaveBackupCount()
  {
    // Three backup copies are kept on each save.
    return 3;
  }

  /**
   * Reset the local daemon session.
   */
  public void resetLocalDaemonSession()
  {
  }

  /**
   * Check for a station fault.
   *
   * @return       a description of the fault or null.
   */
  public String checkForStationFault()
  {
    // Null means no station fault.
    return null;
  }

  /**
   * Query platform resources and add them to the report.
   */
  public void queryResources(ResourceReport report)
  {
  }

  /**
   * Add platform specific fields to the summary report.
   */
  public void reportSummaryFields(String[] names, String[] items)
  {
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BNullPlatform.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
