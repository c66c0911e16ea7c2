/*
 * Declares a request contract for a zoom action, pairing the enumerated zoom action with the
 * pan-tilt video component it is applied to.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfZoomReq extends BIDdfRequest
{
  /**
   * Type handle for this interface, obtained from Sys.loadType.
   */
  public static final Type TYPE = Sys.loadType(BIDdfZoomReq.class);

  public BVideoZoomEnum getZoomAction();

  public void setZoomAction(BVideoZoomEnum v);

  public BIVideoPanTiltControl getVideoComponent();

  public void setVideoComponent(BIVideoPanTiltControl v);
}
