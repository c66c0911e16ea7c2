/*
 * Declares a request contract for storing a preset. It carries the position as a generic value,
 * together with the pan-tilt video component the preset belongs to.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;

import javax.baja.sys.BValue;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIDdfStorePresetReq extends BIDdfRequest
{
  public static final Type TYPE = Sys.loadType(BIDdfStorePresetReq.class);

  public void setPosition(BValue v);

  public BValue getPosition();

  public BIVideoPanTiltControl getVideoComponent();

  public void setVideoComponent(BIVideoPanTiltControl v);
}
