/*
 * Declares a request contract that carries two values through paired setters and getters: a video
 * display, and the identifier parameters of the camera to make active on it.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.display.BDdfVideoDisplay;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfMakeActiveCameraReq extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfMakeActiveCameraReq.class);

  public void setVideoDisplay(BDdfVideoDisplay v);

  public BDdfVideoDisplay getVideoDisplay();

  public void setActiveCameraId(BDdfIdParams v);

  public BDdfIdParams getActiveCameraId();
}
