package com.tridium.ddfVideo.camera.controlHelper;

import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfMovementControlHelper manages pan/tilt camera positioning commands.
 */
public class BDdfMovementControlHelper
    extends BDdfCameraControlHelper
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfMovementControlHelper.class);

  public BDdfMovementControlHelper(BDdfVideoCamera camera)
  {
    // Passing none as the stop value means onStopControlling always sends a halt command, not the
    // last direction.
    super(camera, BVideoPanTiltEnum.none);
  }

  /**
   * Sends the current pan/tilt command to the camera.
   */
  protected void onControlling()
  {
    // controlReference holds the active direction and is cast to the pan/tilt enum; a value of any
    // other enum type would throw ClassCastException here.
    camera.onMove((BVideoPanTiltEnum) controlReference);
  }

  /**
   * Sends the stop (none) pan/tilt command to the camera.
   */
  protected void onStopControlling()
  {
    camera.onMove((BVideoPanTiltEnum) doneReference);
  }

  /**
   * Returns the move resend interval from the camera's control timing.
   */
  public BRelTime getResendInterval()
  {
    // Read from the camera every time, so changes to the control timing apply to the next resend.
    return camera.getControlTiming().getMoveInterval();
  }

  /**
   * Returns the move watchdog timeout from the camera's control timing.
   */
  public BRelTime getWatchdogTimeout()
  {
    return camera.getControlTiming().getMoveWatchdogTimeout();
  }

}
