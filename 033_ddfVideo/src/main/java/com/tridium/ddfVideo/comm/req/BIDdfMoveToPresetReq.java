/*
 * Declares a request contract for moving a pan-tilt video component to a preset. It carries the
 * position as a generic value, along with the component it targets.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfMoveToPresetReq extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfMoveToPresetReq.class);

  public void setPosition(BValue v);

  public BValue getPosition();

  public BIVideoPanTiltControl getVideoComponent();

  public void setVideoComponent(BIVideoPanTiltControl v);
}
