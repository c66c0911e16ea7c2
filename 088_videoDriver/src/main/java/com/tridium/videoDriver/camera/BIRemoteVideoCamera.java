package com.tridium.videoDriver.camera;

import com.tridium.nd.BNiagaraStation;
import com.tridium.videoDriver.alarm.BIVideoAlarmRecorder;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.camera.control.BIVideoMoveToPresetControl;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.camera.control.BIVideoStorePresetControl;
import com.tridium.videoDriver.camera.control.BIVideoZoomControl;
import com.tridium.videoDriver.event.BIVideoEventProvider;
import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by cameras which represent video cameras attached remotely
 * to a Niagara station. This camera represents a fusion of functionality
 * to interface with remote camera objects and the criteria for logical
 * camera handles.
 */
public interface BIRemoteVideoCamera
  extends BInterface, BIVideoSource, BIVideoPanTiltControl, BIVideoZoomControl, BIVideoFocusControl, BIVideoIrisControl,
      BIVideoMoveToPresetControl, BIVideoStorePresetControl, BIVideoCamera, BIVideoEventProvider, BIVideoAlarmRecorder
{
  /**
   * Is this camera currently in a fault state?
   */
  public boolean isCameraFault();
  /**
   * Return the cause of the camera fault state.
   */
  public String getCameraFaultCause();
  /**
   * Resolved once when the interface is initialized, through the lazily cached class in
   * BIRemoteVideoCameraTypes.
   */
  public static final Type TYPE = createType();

  /**
   * Returns the BNiagaraStation that this camera refers to.
   * @return BNiagaraStation (if it exists).
   */
  public BNiagaraStation getNiagaraStation();

  /**
   * Gets the ord to the remoteVideoCamera which this instance represents.
   */
  public BOrd getRemoteVideoOrd();

  static Type createType() {
    // Reuses the cached class after the first load so that it is looked up only once.
    Class cls = BIRemoteVideoCameraTypes.remoteVideoCameraClass;
    if (cls == null) {
      // Loads the array class by name, then takes its component type, which yields this interface.
      cls = BIRemoteVideoCameraTypes.loadClass("[Lcom.tridium.videoDriver.camera.BIRemoteVideoCamera;", false);
      BIRemoteVideoCameraTypes.remoteVideoCameraClass = cls;
    }
    return Sys.loadType(cls);
  }
}
