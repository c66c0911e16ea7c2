package com.tridium.ddfVideo.camera.controlHelper;

import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  BDdfZoomControlHelper manages zoom camera positioning commands.
 */
public class BDdfZoomControlHelper
    extends BDdfCameraControlHelper
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfZoomControlHelper.class);

  public BDdfZoomControlHelper(BDdfVideoCamera camera)
  {
    // Passing none as the stop value means onStopControlling always sends a zoom halt rather than
    // repeating the last zoom.
    super(camera, BVideoZoomEnum.none);
  }

  /**
   * Sends the current zoom command to the camera.
   */
  protected void onControlling()
  {
    // controlReference is cast to the zoom enum; a pan/tilt or other enum stored there would throw
    // ClassCastException.
    camera.onZoom((BVideoZoomEnum) controlReference);
  }

  /**
   * Sends the stop (none) zoom command to the camera.
   */
  protected void onStopControlling()
  {
    camera.onZoom((BVideoZoomEnum) doneReference);
  }

  /**
   * Returns the zoom resend interval from the camera's control timing.
   */
  public BRelTime getResendInterval()
  {
    // Read from the camera every time, so a change to the zoom interval applies without rebuilding
    // the helper.
    return camera.getControlTiming().getZoomInterval();
  }

  /**
   * Returns the zoom watchdog timeout from the camera's control timing.
   */
  public BRelTime getWatchdogTimeout()
  {
    return camera.getControlTiming().getZoomWatchdogTimeout();
  }

}
