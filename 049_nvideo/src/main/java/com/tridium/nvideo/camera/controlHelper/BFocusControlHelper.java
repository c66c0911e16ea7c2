package com.tridium.nvideo.camera.controlHelper;

import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.enums.BVideoFocusEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFocusControlHelper is a control Helper that help manage Focus actions.
 */
public class BFocusControlHelper extends BCameraControlHelper
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // TYPE
  ////////////////////////////////////////////////////////////////
  
  /** This is the Type for BFocusControlHelper. */
  public static final Type TYPE = Sys.loadType(BFocusControlHelper.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
  // Focus Thread
  ////////////////////////////////////////////////////////////////
  
  /**
   * Returns the Type of this helper.
   */
  public Type getType() { return TYPE; }
  
  /**
   * This method will call the camera to set the Focus state to done.
   */
  protected void onStopControlling() {
    // The done reference is the none focus value, which the camera receives as the stop.
    camera.onFocusControl((BVideoFocusEnum)doneReference);
  }
  
  /**
   * This method will call the camera to set the Focus state to controlling.
   */
  protected void onControlling() {
    // The cast assumes callers pass only focus enum values to controlCamera; any other object
    // fails here on the async thread.
    camera.onFocusControl((BVideoFocusEnum)controlReference);
  }
  
  /**
   * This method will return the Resend Interval time in which we will
   * resend a Focus action.
   * @return The Focus Resend Interval time
   */
  public BRelTime getResendInterval() {
    // Read on every run, so a change to the camera timing takes effect at the next resend.
    return camera.getControlTiming().getFocusInterval();
  }
  
  /**
   * This method will return the watchdog time out in which we will
   * stop Focusing the camera.  This is used to notify the camera to quit doing the Focus
   * action once the timeout is exceeded.
   * @return The Focus watchdog timeout
   */
  public BRelTime getWatchdogTimeout() {
    return camera.getControlTiming().getFocusWatchdogTimeout();
  }
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  /** zero arg constructor */
  public BFocusControlHelper() { super(); }
  
  /** one arg constructor */
  public BFocusControlHelper(BVideoCamera cam) {
    // The none value is both the stop sent to the camera and the reference that marks control as
    // done when passed to controlCamera.
    super(cam, BVideoFocusEnum.none);
  }

}
