package com.tridium.videoDriver.camera;

import com.tridium.videoDriver.dvr.BIVideoDvr;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIVideoCamera extends BInterface{
  /**
   * Resolved once when the interface is initialized, through the cached class in
   * BIVideoCameraTypes.
   */
  public static final Type TYPE = createType();

  /**
   * Implemented by objects which have to represent an BIVideoCamera.
   * @return the camera description.
   */
  public String getCameraDescription();

  /**
   * Gets the object which acts as the gateway.
   * @return BIVideoDvr
   */
  public BIVideoDvr getDvr();
     
  /**
   * Should return the current time from the receiving entity.
   * @return the time from the receiving entity
   */
  public BAbsTime getCameraTime();

  static Type createType()
  {
    Class cls = BIVideoCameraTypes.videoCameraClass;
    if (cls == null)
    {
      // The name of the array class is loaded, and its component type is this interface.
      cls = BIVideoCameraTypes.loadClass("[Lcom.tridium.videoDriver.camera.BIVideoCamera;", false);
      BIVideoCameraTypes.videoCameraClass = cls;
    }
    return Sys.loadType(cls);
  }
}
