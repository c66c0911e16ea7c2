/*
 * Provides the shared base for recording servers: each is a video device that can also be polled
 * and acts as a recording server. The constructor adds a flag bit to four inherited properties.
 * The description is read from the device id, and getDvr finds the enclosing DVR by walking up the
 * component tree. The protected controller field is declared for subclasses and is not set here.
 */
package com.tridium.nvideo.recordingServer;

import com.tridium.ndriver.poll.BINPollable;
import com.tridium.nvideo.BVideoDevice;
import com.tridium.videoDriver.display.VideoDisplayController;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.recordingServer.BIVideoRecordingServer;

import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for video recording servers.
 */
public abstract class BVideoRecordingServer
  extends BVideoDevice
  implements BIVideoRecordingServer, BINPollable
{
////////////////////////////////////////////////////////////////
// Definition
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BVideoRecordingServer.class);

  @Override
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BVideoRecordingServer()
  {
    // Add flag 4 to the inherited device properties
    setFlags(faultCause, getFlags(faultCause) | 4);
    // OR-ing keeps the flags each property already has and only adds bit 4; for example, flags 3
    // become 7, and flags already holding 4 are left unchanged.
    setFlags(health, getFlags(health) | 4);
    setFlags(alarmSourceInfo, getFlags(alarmSourceInfo) | 4);
    setFlags(videoDeviceId, getFlags(videoDeviceId) | 4);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public String getRecordingServerDescription()
  {
    // The text comes from the current videoDeviceId value, so it follows any change to that id.
    return getVideoDeviceId().getDescription();
  }

////////////////////////////////////////////////////////////////
// Overloads
////////////////////////////////////////////////////////////////

  /**
   * Get the device's DVR.
   *
   * @return the device's DVR.
   */
  public BIVideoDvr getDvr()
  {
    // Starts at the immediate parent and climbs until a BIVideoDvr is found, so the nearest such
    // ancestor wins. If the root is passed without finding one, null is returned.
    for (BComplex parent = getParent(); parent != null; parent = parent.getParent())
    {
      if (parent instanceof BIVideoDvr)
      {
        return (BIVideoDvr)parent;
      }
    }
    return null;
  }

  /**
   * Built once for the class and returned by getIcon for every instance.
   */
  private static final BIcon icon = BIcon.std("deviceFolder.png");

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  protected VideoDisplayController controller;
}
