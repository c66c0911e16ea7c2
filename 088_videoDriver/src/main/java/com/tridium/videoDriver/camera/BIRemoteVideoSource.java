package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.videoStream.BIVideoSource;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Implemented by remote video sources.
 *
 */

public interface BIRemoteVideoSource extends BInterface{
  /**
   * Resolved once when the interface is initialized, through the cached class in
   * BIRemoteVideoSourceTypes.
   */
  public static final Type TYPE = createType();

  /**
   * Gets the BIVideoSource which this object represents.
   * @return BIVideoSource the video source
   */
  public BIVideoSource getVideoSource();

  static Type createType()
  {
    Class cls = BIRemoteVideoSourceTypes.remoteVideoSourceClass;
    if (cls == null)
    {
      // The array form of the name is resolved, and the helper returns its element type, this
      // interface.
      cls = BIRemoteVideoSourceTypes.loadClass("[Lcom.tridium.videoDriver.camera.BIRemoteVideoSource;", false);
      BIRemoteVideoSourceTypes.remoteVideoSourceClass = cls;
    }
    return Sys.loadType(cls);
  }
}
