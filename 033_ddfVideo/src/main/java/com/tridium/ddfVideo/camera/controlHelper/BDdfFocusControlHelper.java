/*
 * Keeps a camera focusing by resending the last requested focus value through the base helper's
 * background run, every focus interval. It continues until a new focus call has been missing for
 * longer than the focus watchdog timeout, or until none is requested. The camera is then sent
 * none.
 */
package com.tridium.ddfVideo.camera.controlHelper;

import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.videoDriver.enums.BVideoFocusEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfFocusControlHelper extends BDdfCameraControlHelper
{
/*-
  class BDdfFocusControlHelper
  {
  }
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  /**
   * Get the type information.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfFocusControlHelper.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BDdfFocusControlHelper(BDdfVideoCamera camera)
  {
    // Using none as the done value means controlCamera(none) ends control, and the next run stops
    // the focus.
    super(camera, BVideoFocusEnum.none);
  }

  protected void onStopControlling()
  {
    camera.onFocusControl((BVideoFocusEnum)doneReference);
  }

  protected void onControlling()
  {
    camera.onFocusControl((BVideoFocusEnum)controlReference);
  }

  public BRelTime getResendInterval()
  {
    // Read on each run, so edits take effect live; zero disables resending.
    return camera.getControlTiming().getFocusInterval();
  }

  public BRelTime getWatchdogTimeout()
  {
    return camera.getControlTiming().getFocusWatchdogTimeout();
  }

}
