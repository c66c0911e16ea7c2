/*
 * Combines the camera interface with pan/tilt, zoom and move-to-preset controls into one type, so
 * code can test a single interface for all of them.
 */
package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  This is an interface to a pan/tilt/zoom video camera.
 *
 */
public interface BIVideoPtzCamera extends BIVideoCamera, BIVideoPanTiltControl, BIVideoZoomControl, BIVideoMoveToPresetControl
{
  public static final Type TYPE = createType();

  static Type createType()
  {
    Class cls = BIVideoPtzCameraTypes.videoPtzCameraClass;
    if (cls == null)
    {
      // Loading the array name and taking its element class gives this interface's class, which is
      // then cached for later calls.
      cls = BIVideoPtzCameraTypes.loadClass("[Lcom.tridium.videoDriver.camera.BIVideoPtzCamera;", false);
      BIVideoPtzCameraTypes.videoPtzCameraClass = cls;
    }
    return Sys.loadType(cls);
  }
}
