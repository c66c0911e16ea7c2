package com.tridium.nvideo.camera.controlHelper;

import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMovementControlHelper is a control Helper that help manage the pan-tilt 
 * movement of the camera, using the move timings of the camera.
 */
public class BMovementControlHelper extends BCameraControlHelper
{
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// TYPE
////////////////////////////////////////////////////////////////

/** This is the Type for BMovementControlHelper. */
public static final Type TYPE = Sys.loadType(BMovementControlHelper.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
//////////////////////////////////////////////////////
//Class Methods
////////////////////////////////////////////////////// 
  
  /**
   * This method is used to get the type.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Sends the current pan-tilt direction to the camera
   */
  protected void onControlling() {
    // The cast assumes only pan-tilt enum values reach controlCamera; any other object fails here
    // on the async thread.
    camera.onMove((BVideoPanTiltEnum)controlReference);
  }
  
  /**
   * Sends the done pan-tilt direction to stop the camera
   */
  protected void onStopControlling() {
    // The done reference is the none pan-tilt value, which the camera receives as the stop.
    camera.onMove((BVideoPanTiltEnum)doneReference);
  }
  
  /**
   * Returns the move timing between movement request
   * @return The total time units between movement controls
   */
  public BRelTime getResendInterval() {
    // Read on every run, so timing changes apply at the next resend; zero sends each move once
    // only.
    return camera.getControlTiming().getMoveInterval();
  }
  
  /**
   * Returns the watchdog timeout used to calculate when to stop the camera
   * @return The time without a keepalive after which the camera stops
   */
  public BRelTime getWatchdogTimeout() {
    // With the 5 second default, a move with no keepalive for over 5 seconds is stopped on the
    // next run.
    return camera.getControlTiming().getMoveWatchdogTimeout();
  }
  
  
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  /** zero arg constructor */
  public BMovementControlHelper() { super(); }
  
  /**
   * Non zero arg constructor for the movement control helper
   * 
   * @param cam PTZ Camera to control
   */
  public BMovementControlHelper(BVideoCamera cam) {
    // The none value is both the stop command and the done marker, so controlCamera with none
    // stops movement.
    super(cam, BVideoPanTiltEnum.none);
  }
  
  
}
