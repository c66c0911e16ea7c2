/*
 * Abstract write request that sends one iris command, held in a property whose default is none, to
 * an iris-capable component. The framework pulls the write parameters, which wrap the current enum
 * under the key irisEnum in camera control write params. No writable source is involved. All four
 * auto-write flags are true, so the framework sets ok and fail states on success, late reply,
 * error and timeout.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.identify.BDdfCameraControlWriteParams;
import com.tridium.videoDriver.camera.control.BIVideoIrisControl;
import com.tridium.videoDriver.enums.BVideoIrisEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfIrisCtrlReq Iris control command.
 *
 */
public abstract class BDdfIrisCtrlReq
    extends BDdfRequest
    implements BIDdfIrisCtrlReq, BIDdfWriteRequest
{
  public BVideoIrisEnum getIrisEnum()
  {
    return (BVideoIrisEnum)get(irisEnum);
  }
  public void setIrisEnum(BVideoIrisEnum v)
  {
    set(irisEnum, v, null);
  }
  public static final Property irisEnum = newProperty(0, BVideoIrisEnum.none, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfIrisCtrlReq.class);

  ////////////////////////////////////////////////////////////////
  // BIDdfIrisCtrlReq
  ////////////////////////////////////////////////////////////////

  /**
   * Gets the videoComponent of this request.
   */
  public BIVideoIrisControl getVideoComponent()
  {
    return videoComponent;
  }

  /**
   * Sets the videoComponent of this request.
   */
  public void setVideoComponent(BIVideoIrisControl videoComponent)
  {
    this.videoComponent = videoComponent;
  }

  ////////////////////////////////////////////////////////////////
  // BIDdfWriteRequest
  ////////////////////////////////////////////////////////////////

  public IDdfWritable[] getWritableSource()
  {
    // The source list is always empty and setWritableSource ignores its argument, so no point is
    // tied to this request through the writable path.
    return new IDdfWritable[]{};
  }

  public void setWritableSource(IDdfWritable[] p)
  {
  }

  public BDdfIdParams getWriteParameters()
  {
    BDdfCameraControlWriteParams writeParams = new BDdfCameraControlWriteParams();
    // The value is read only when the parameters are requested, so setIrisEnum must be called
    // before the request is sent.
    writeParams.addData("irisEnum", getIrisEnum().toDataValue());
    return writeParams;
  }

  public void setWriteParameters(BDdfIdParams p)
  {
    // no parameter to set.
  }

  /**
   * The framework writes fail on timeout here, and on error below, without any override in this
   * class.
   */
  public boolean getAutoWriteFailOnTimeout()
  {
    return true;
  }

  public boolean getAutoWriteFailOnError()
  {
    return true;
  }

  public boolean getAutoWriteOkLate()
  {
    return true;
  }

  public boolean getAutoWriteOk()
  {
    return true;
  }

  /**
   * Marked groupable, so the framework may batch this request with others.
   */
  public boolean isGroupable()
  {
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected BIVideoIrisControl videoComponent;

}
