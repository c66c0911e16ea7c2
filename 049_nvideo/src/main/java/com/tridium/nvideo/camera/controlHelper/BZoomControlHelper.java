package com.tridium.nvideo.camera.controlHelper;

import com.tridium.nvideo.camera.BVideoCamera;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Control helper that keeps resending a zoom action until it is stopped or its watchdog expires,
 * using the zoom timings of the camera.
 */
public class BZoomControlHelper extends BCameraControlHelper
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
  // TYPE
  ////////////////////////////////////////////////////////////////
  
  /** This is the Type for BZoomControlHelper. */
  public static final Type TYPE = Sys.loadType(BZoomControlHelper.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  ////////////////////////////////////////////////////////////////
  // Zoom Control
  ////////////////////////////////////////////////////////////////
  
  /**
   * Returns the Type of this helper.
   */
  public Type getType() { return TYPE; }
  
  /**
   * This method will send the current zoom action to the camera.
   */
  protected void onControlling() {
    // The cast assumes only zoom enum values reach controlCamera; any other object fails here.
    camera.onZoom((BVideoZoomEnum)controlReference);
  }
  
  /**
   * This method will send the done zoom action to the camera.
   */
  protected void onStopControlling() {
    // The done reference is the none zoom value, which the camera receives as the stop.
    camera.onZoom((BVideoZoomEnum)doneReference);
  }
  
  /**
   * This method will return the Zoom Resend Interval time in which we will
   * resend a zoom action.
   * @return The Zoom Resend Interval time
   */
  public BRelTime getResendInterval() {
    // Read on every run, so a change to the zoom interval applies at the next resend.
    return camera.getControlTiming().getZoomInterval();
  }
  
  /**
   * This method will return the watchdog time out in which we will
   * stop zooming the camera.  This is used to notify the camera to quit doing the zoom
   * action once the timeout is exceeded.
   * @return The Zoom watchdog timeout
   */
  public BRelTime getWatchdogTimeout() {
    return camera.getControlTiming().getZoomWatchdogTimeout();
  }
  
  
  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////
  
  /** zero arg constructor */
  public BZoomControlHelper() { super(); }
  
  /** one arg constructor */
  public BZoomControlHelper(BVideoCamera cam) {
    // The none value is both the stop command and the done marker for zoom.
    super(cam, BVideoZoomEnum.none);
  }

}
