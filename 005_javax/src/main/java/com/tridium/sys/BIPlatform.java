package com.tridium.sys;

import com.tridium.sys.resource.ResourceReport;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIPlatform defines the interface between the runtime environment
 * and the platform specific systems.
 *
 */
public interface BIPlatform
  extends BInterface
{
  /**
   * Init the platform.
   */
  void initPlatform() throws Exception;

  /**
   * Poll the platform for information.
   */
  void poll();

  /**
   * CPU utilization.
   */
  int getCpuUsage();

  /**
   * Total system memory.
   */
  int getTotalMemory();

  /**
   * Memory used by the system.
   */
  int getMemoryUsage();

  /**
   * Return whether the platform uses a flash file system.
   */
  boolean isFlashFileSystem();

  /**
   * Do any platform specific work once the station has started.
   */
  void stationStarted();

  /**
   * Look up auto-save configuration.
   */
  boolean isStationAutoSaveEnabled();
  
    /**
   * Get auto-save configuration.
   */
  long getStationAutoSaveFrequency();
  
  /**
   * Get station backup count.
   */
  int getStationSaveBackupCount();

  /**
   * Reset the local daemon session.
   */
  void resetLocalDaemonSession();

  /**
   * Check for a station fault.
   *
   * @return a description of the fault or null.
   */
  String checkForStationFault();

  /**
   * Query platform resources and add them to the report.
   */
  void queryResources(ResourceReport report);

  /**
   * Add platform specific fields to the summary report.
   */
  void reportSummaryFields(String[] names, String[] values);

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// BInterface
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIPlatform.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
