/*
 * Declares what a focus-control request must expose: the focus action as a BVideoFocusEnum and the
 * BIVideoFocusControl component it acts on. Each has a getter and a setter. The TYPE constant
 * registers the interface with the type system.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.enums.BVideoFocusEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfFocusCtrlReq describes the request necessary of a communications driver to
 * control the camera's focus. 
 */
public interface BIDdfFocusCtrlReq
  extends BIDdfRequest
{
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type TYPE = Sys.loadType(BIDdfFocusCtrlReq.class);

  abstract public BVideoFocusEnum getFocusEnum();
  abstract public void            setFocusEnum(BVideoFocusEnum focusEnum);

  abstract public BIVideoFocusControl getVideoComponent();
  abstract public void                setVideoComponent(BIVideoFocusControl videoComponent);

}
