/*
 * Declares an extension that hands out the cameras it contains, with its Type built from the
 * interface class, which a package-private holder caches.
 */
package com.tridium.videoDriver.camera;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoCameraDeviceExt extends BInterface{
  public static final Type TYPE = createType();

  /**
   * @return all cameras that this ext contains as an array of BIVideoCamera
   */
  public BIVideoCamera[] getAllCameras();

  static Type createType()
  {
    Class cls = BIVideoCameraDeviceExtTypes.videoCameraDeviceExtClass;
    // Once the class is cached, later calls reuse it instead of loading it again.
    if (cls == null)
    {
      cls = BIVideoCameraDeviceExtTypes.loadClass("[Lcom.tridium.videoDriver.camera.BIVideoCameraDeviceExt;", false);
      BIVideoCameraDeviceExtTypes.videoCameraDeviceExtClass = cls;
    }
    return Sys.loadType(cls);
  }
}
