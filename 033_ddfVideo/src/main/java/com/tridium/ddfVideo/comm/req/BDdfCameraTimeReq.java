/*
 * Abstract ping-style request that asks a camera for its time, records which camera it targets and
 * keeps the parsed reply. When the framework hands a received frame to processReceive, the
 * subclass's processReceiveCameraTime parses it. The result is both stored and returned, so
 * getCameraTimeRsp yields null until a frame has been processed.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.IDdfDataFrame;
import com.tridium.ddf.comm.req.BDdfPingRequest;
import com.tridium.ddf.comm.rsp.BIDdfResponse;
import com.tridium.ddf.comm.rsp.DdfResponseException;
import com.tridium.ddfVideo.comm.rsp.BIDdfCameraTimeRsp;
import com.tridium.videoDriver.camera.BIVideoCamera;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfCameraTimeReq camera time request.
 */
public abstract class BDdfCameraTimeReq
    extends BDdfPingRequest
    implements BIDdfCameraTimeReq
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfCameraTimeReq.class);

  public BDdfCameraTimeReq() {
  }

  ////////////////////////////////////////////////////////////////
  // BIDdfCameraTimeReq
  ////////////////////////////////////////////////////////////////

  /**
   * Get the videoComponent of this request.
   */
  public BIVideoCamera getVideoComponent()
  {
    return videoComponent;
  }

  /**
   * Set the videoComponent of this request.
   */
  public void setVideoComponent(BIVideoCamera videoComponent)
  {
    this.videoComponent = videoComponent;
  }

  ////////////////////////////////////////////////////////////////
  // IDdfRequest
  ////////////////////////////////////////////////////////////////

  /**
   * Process DdfCameraTimeResponse.
   */
  public BIDdfResponse processReceive(IDdfDataFrame frame)
      throws DdfResponseException
  {
    // The parsed reply is cached before it is returned, so code that holds only the request can
    // read it later through getCameraTimeRsp. If the subclass throws DdfResponseException, the
    // assignment never happens and the previous value stays.
    getCameraTimeRsp = processReceiveCameraTime(frame);
    return getCameraTimeRsp;
  }

  /**
   * Get the camera time response of this request.
   *
   * @return BIDdfCameraTimeRsp
   */
  public BIDdfCameraTimeRsp getCameraTimeRsp()
  {
    return getCameraTimeRsp;
  }

  /**
   * Process Response
   */
  public abstract BIDdfCameraTimeRsp processReceiveCameraTime(IDdfDataFrame frame)
      throws DdfResponseException;

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected BIVideoCamera videoComponent;
  /**
   * Holds the last parsed camera time reply; it is null until processReceive has completed once.
   */
  protected BIDdfCameraTimeRsp  getCameraTimeRsp;

}
