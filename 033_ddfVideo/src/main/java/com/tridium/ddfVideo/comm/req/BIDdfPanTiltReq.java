/*
 * Declares a request contract for a pan or tilt action, pairing the enumerated action with the
 * pan-tilt video component it acts on.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfPanTiltReq extends BIDdfRequest
{
  /**
   * Type handle for this interface, obtained from Sys.loadType.
   */
  public static final Type TYPE = Sys.loadType(BIDdfPanTiltReq.class);

  public BVideoPanTiltEnum getPanTiltAction();

  public void setPanTiltAction(BVideoPanTiltEnum v);

  public BIVideoPanTiltControl getVideoComponent();

  public void setVideoComponent(BIVideoPanTiltControl v);
}
