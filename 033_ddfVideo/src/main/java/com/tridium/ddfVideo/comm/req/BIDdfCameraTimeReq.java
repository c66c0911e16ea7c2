package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddfVideo.comm.rsp.BIDdfCameraTimeRsp;
import com.tridium.videoDriver.camera.BIVideoCamera;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfCameraTimeReq describes the request necessary of a communications driver to query a 
 * camera for its local time.
 */
public interface BIDdfCameraTimeReq
  extends BIDdfRequest
{
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type TYPE = Sys.loadType(BIDdfCameraTimeReq.class);

  /**
   * Implementations bind to the camera whose local time is queried.
   */
  abstract public BIVideoCamera getVideoComponent();
  abstract public void          setVideoComponent(BIVideoCamera videoComponent);

  /**
   * Gives the response carrying the camera's reported time.
   */
  abstract public BIDdfCameraTimeRsp getCameraTimeRsp();

}
