/*
 * Abstract base for requests that send a pan/tilt command to a camera. The chosen action lives in
 * the panTiltAction property, and getWriteParameters turns it into a BDdfCameraControlWriteParams
 * entry keyed "panTiltAction" each time it is called. The pan/tilt control component is held in a
 * plain field rather than a property. Concrete subclasses supply the rest of the request.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.identify.BDdfCameraControlWriteParams;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.enums.BVideoPanTiltEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfPanTiltReq is the abstract parent class for all Camera PanTilt Control requests.
 */
public abstract class BDdfPanTiltReq
  extends BDdfRequest
  implements BIDdfPanTiltReq, BIDdfWriteRequest
{
  /**
   * Defaults to BVideoPanTiltEnum.none, so a request whose action was never set reports none in
   * its write parameters.
   */
  public static final Property panTiltAction = newProperty(0, BVideoPanTiltEnum.none, null);

  public BVideoPanTiltEnum getPanTiltAction() { return (BVideoPanTiltEnum)get(panTiltAction); }

  public void setPanTiltAction(BVideoPanTiltEnum v) { set(panTiltAction, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfPanTiltReq.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  protected BIVideoPanTiltControl videoComponent;

  @Override
  public BIVideoPanTiltControl getVideoComponent() { return videoComponent; }
  
  @Override
  public void setVideoComponent(BIVideoPanTiltControl videoComponent) { this.videoComponent = videoComponent; }

  /**
   * All four auto-write flags return true, and nothing in this class makes them configurable.
   */
  @Override
  public boolean getAutoWriteFailOnError() { return true; }

  @Override
  public boolean getAutoWriteFailOnTimeout() { return true; }

  @Override
  public boolean getAutoWriteOk() { return true; }

  @Override
  public boolean getAutoWriteOkLate() { return true; }

  /**
   * Returns a new empty array on each call, and setWritableSource ignores its argument, so this
   * request never reports a writable source.
   */
  @Override
  public IDdfWritable[] getWritableSource() { return new IDdfWritable[0]; }

  /**
   * Built fresh on every call from the current panTiltAction, so a changed action shows up in the
   * next call; setWriteParameters discards whatever it is given.
   */
  @Override
  public BDdfIdParams getWriteParameters() {
    BDdfCameraControlWriteParams idParams = new BDdfCameraControlWriteParams();
    idParams.addData("panTiltAction", getPanTiltAction().toDataValue());
    return idParams;
  }

  /**
   * Always reports that this request may be grouped.
   */
  @Override
  public boolean isGroupable() { return true; }

  @Override
  public void setWritableSource(IDdfWritable[] writableSource) { }

  @Override
  public void setWriteParameters(BDdfIdParams writeParameters) { }
}
