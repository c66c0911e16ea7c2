/*
 * Keeps a camera's iris moving by resending the last requested iris value through the base
 * helper's background run, every iris interval. It continues until no iris call has arrived within
 * the iris watchdog timeout, or until none is requested. The camera is then sent none.
 */
package com.tridium.ddfVideo.camera.controlHelper;

import com.tridium.ddfVideo.camera.BDdfVideoCamera;
import com.tridium.videoDriver.enums.BVideoIrisEnum;

import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDdfIrisControlHelper extends BDdfCameraControlHelper
{
/*-
  class BDdfIrisControlHelper
  {
  }
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Type

  /**
   * Get the type information.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfIrisControlHelper.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BDdfIrisControlHelper(BDdfVideoCamera camera)
  {
    // With none as the done value, controlCamera(none) ends control and the next run stops the
    // iris.
    super(camera, BVideoIrisEnum.none);
  }

  protected void onStopControlling()
  {
    camera.onIrisControl((BVideoIrisEnum)doneReference);
  }

  protected void onControlling()
  {
    camera.onIrisControl((BVideoIrisEnum)controlReference);
  }

  public BRelTime getResendInterval()
  {
    // Read on each run; with defaults of 1 s, a command resends about five times before the 5 s
    // watchdog expires.
    return camera.getControlTiming().getIrisInterval();
  }

  public BRelTime getWatchdogTimeout()
  {
    return camera.getControlTiming().getIrisWatchdogTimeout();
  }

}
