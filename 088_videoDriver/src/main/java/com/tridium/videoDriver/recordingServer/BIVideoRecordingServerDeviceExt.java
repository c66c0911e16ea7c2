package com.tridium.videoDriver.recordingServer;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * System interface used identifying the types that can serve as a capture
 * device extension.
 */
public interface BIVideoRecordingServerDeviceExt
  extends BInterface
{
  /**
   * Marker type only: it declares no methods, so implementing it just lets a type be recognised as
   * a capture device extension.
   */
  public static final Type TYPE = Sys.loadType(BIVideoRecordingServerDeviceExt.class);
}
