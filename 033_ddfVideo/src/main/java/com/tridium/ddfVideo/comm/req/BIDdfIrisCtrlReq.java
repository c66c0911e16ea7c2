/*
 * Declares what an iris-control request must expose: the iris action as a BVideoIrisEnum and the
 * BIVideoIrisControl component it acts on. Each has a getter and a setter. The TYPE constant
 * registers the interface with the type system.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BIDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.enums.BVideoIrisEnum;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIDdfIrisCtrlReq describes the request necessary of a communications driver to
 * control the cameras Iris. 
 */
public interface BIDdfIrisCtrlReq
  extends BIDdfRequest
{
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  public Type TYPE = Sys.loadType(BIDdfIrisCtrlReq.class);

  abstract public BVideoIrisEnum getIrisEnum();
  abstract public void           setIrisEnum(BVideoIrisEnum irisEnum);

  abstract public BIVideoIrisControl getVideoComponent();
  abstract public void               setVideoComponent(BIVideoIrisControl videoComponent);

}
