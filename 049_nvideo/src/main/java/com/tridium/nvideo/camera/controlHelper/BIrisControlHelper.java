package com.tridium.nvideo.camera.controlHelper;

import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.enums.BVideoIrisEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Control helper that keeps resending an iris action to the camera until it is stopped or its
 * watchdog expires, using the iris timings of the camera.
 */
public class BIrisControlHelper extends BCameraControlHelper
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // TYPE
  ////////////////////////////////////////////////////////////////
  
  /** This is the Type for BIrisControlHelper. */
  public static final Type TYPE = Sys.loadType(BIrisControlHelper.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  ////////////////////////////////////////////////////////////////
  // Iris Control
  ////////////////////////////////////////////////////////////////
  
  /**
   * Returns the Type of this helper.
   */
  public Type getType() { return TYPE; }
  
  /**
   * This method will call the camera to set the iris to done.
   */
  protected void onStopControlling() {
    // The done reference is the none iris value, which the camera receives as the stop.
    camera.onIrisControl((BVideoIrisEnum)doneReference);
  }
  
  /**
   * This method will call the camera to set the iris to controlling.
   */
  protected void onControlling() {
    // The cast assumes callers pass only iris enum values to controlCamera; any other object fails
    // here.
    camera.onIrisControl((BVideoIrisEnum)controlReference);
  }
  
  /**
   * This method will return the Iris Resend Interval time in which we will
   * resend an iris action.
   * @return The Iris Resend Interval time
   */
  public BRelTime getResendInterval() {
    // Read on every run, so a change to the iris interval applies at the next resend.
    return camera.getControlTiming().getIrisInterval();
  }
  
  /**
   * This method will return the watchdog time out in which we will
   * stop irising the camera.  This is used to notify the camera to quit doing the iris
   * action once the timeout is exceeded.
   * @return The Iris watchdog timeout
   */
  public BRelTime getWatchdogTimeout() {
    return camera.getControlTiming().getIrisWatchdogTimeout();
  }
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  public BIrisControlHelper() { super(); }
  
  /**
   * Camera given here supplies both the iris commands and the timings.
   */
  public BIrisControlHelper(BVideoCamera cam) {
    // The none value serves as both the stop command and the done marker.
    super(cam, BVideoIrisEnum.none);
  }
}
