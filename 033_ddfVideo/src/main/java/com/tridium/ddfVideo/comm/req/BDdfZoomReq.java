/*
 * Abstract base for requests that send a zoom command to a camera. The zoom action lives in the
 * zoomAction property, and getWriteParameters turns it into a BDdfCameraControlWriteParams entry
 * keyed "zoomAction" each time it is called. The target is held as a pan/tilt control component in
 * a plain field. Concrete subclasses supply the rest of the request.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.identify.BDdfCameraControlWriteParams;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;
import com.tridium.videoDriver.enums.BVideoZoomEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfZoomReq
  extends BDdfRequest
  implements BIDdfZoomReq, BIDdfWriteRequest
{
  /**
   * Defaults to BVideoZoomEnum.none, so a request whose action was never set reports none in its
   * write parameters.
   */
  public static final Property zoomAction = newProperty(0, BVideoZoomEnum.none, null);

  public BVideoZoomEnum getZoomAction() { return (BVideoZoomEnum)get(zoomAction); }

  public void setZoomAction(BVideoZoomEnum v) { set(zoomAction, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfZoomReq.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  protected BIVideoPanTiltControl videoComponent;

  @Override
  public BIVideoPanTiltControl getVideoComponent() { return videoComponent; }
  
  @Override
  public void setVideoComponent(BIVideoPanTiltControl videoComponent) { this.videoComponent = videoComponent; }

  /**
   * All four auto-write flags return true unconditionally.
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
   * A new empty array is returned each time, and setWritableSource ignores its input, so no
   * writable source is ever reported.
   */
  @Override
  public IDdfWritable[] getWritableSource() { return new IDdfWritable[0]; }

  /**
   * Built anew on every call from the current zoomAction; setWriteParameters has no effect on the
   * result.
   */
  @Override
  public BDdfIdParams getWriteParameters() {
    BDdfCameraControlWriteParams idParams = new BDdfCameraControlWriteParams();
    idParams.addData("zoomAction", getZoomAction().toDataValue());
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
