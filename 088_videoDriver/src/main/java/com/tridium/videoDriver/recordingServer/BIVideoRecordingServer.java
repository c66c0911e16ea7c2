package com.tridium.videoDriver.recordingServer;

import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * System interface used identifying the types of devices associated with a DVR.
 */
public interface BIVideoRecordingServer
  extends BInterface
{
  /**
   * Text describing this recording server, separate from the DVR it belongs to.
   */
  public String getRecordingServerDescription();

  public BIVideoDvr getDvr();

  /**
   * Type registered with the Baja type system so the interface can be used in type checks and slot
   * filters.
   */
  public static final Type TYPE = Sys.loadType(BIVideoRecordingServer.class);
}
