/*
 * Gives recording servers a folder-like device extension whose owning device must be a
 * BIVideoDeviceSystem. getVideoSystem casts the owning device to that interface.
 * getVideoRecordingServerType asks that system which server type belongs here, so subclasses get
 * the type from the device rather than choosing it.
 */
package com.tridium.nvideo.recordingServer;

import com.tridium.videoDriver.BIVideoDeviceSystem;
import com.tridium.videoDriver.recordingServer.BIVideoRecordingServerDeviceExt;

import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Device extension that holds video recording servers.
 */
public abstract class BVideoRecordingServerDeviceExt
  extends BDeviceExt
  implements BIVideoRecordingServerDeviceExt, BIDeviceFolder
{
////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoRecordingServerDeviceExt.class);

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// BIVideoRecordingServerDeviceExt Additions
////////////////////////////////////////////////////////////////

  /**
   * Get the BIVideoDeviceSystem.
   * @return the BIVideoDeviceSystem.
   */
  public BIVideoDeviceSystem getVideoSystem()
  {
    // The cast throws ClassCastException if the owning device does not implement
    // BIVideoDeviceSystem.
    return (BIVideoDeviceSystem)getDevice();
  }

  /**
   * Get the VideoRecordingServerType.
   * @return the VideoRecordingServerType.
   */
  protected Type getVideoRecordingServerType()
  {
    // Relies on getVideoSystem, so the same cast rule applies and the result is whatever type the
    // system reports.
    return getVideoSystem().getVideoRecordingServerType();
  }

////////////////////////////////////////////////////////////////
// Overloads
////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("deviceFolder.png");

  /**
   * Shares one static folder icon across all instances.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
}
