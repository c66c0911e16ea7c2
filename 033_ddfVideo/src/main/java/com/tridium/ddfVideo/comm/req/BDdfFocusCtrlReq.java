/*
 * Abstract write request that carries one focus command, stored as a property that defaults to
 * none. When the framework asks for write parameters, the current enum is packed under the key
 * focusEnum into camera control write params. Every auto-write flag returns true, so the framework
 * itself marks ok or fail for replies, late replies, errors and timeouts, and the request may be
 * grouped.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.comm.req.BIDdfWriteRequest;
import com.tridium.ddf.comm.req.IDdfWritable;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.identify.BDdfCameraControlWriteParams;
import com.tridium.videoDriver.camera.control.BIVideoFocusControl;
import com.tridium.videoDriver.enums.BVideoFocusEnum;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfFocusCtrlReq Focus control command.
 *
 */
public abstract class BDdfFocusCtrlReq
    extends BDdfRequest
    implements BIDdfFocusCtrlReq, BIDdfWriteRequest
{
  public BVideoFocusEnum getFocusEnum()
  {
    return (BVideoFocusEnum)get(focusEnum);
  }
  public void setFocusEnum(BVideoFocusEnum v)
  {
    set(focusEnum, v, null);
  }
  public static final Property focusEnum = newProperty(0, BVideoFocusEnum.none, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfFocusCtrlReq.class);

  ////////////////////////////////////////////////////////////////
  // BIDdfFocusCtrlReq
  ////////////////////////////////////////////////////////////////

  /**
   * Gets the videoComponent of this request.
   */
  public BIVideoFocusControl getVideoComponent()
  {
    return videoComponent;
  }

  /**
   * Sets the videoComponent of this request.
   */
  public void setVideoComponent(BIVideoFocusControl videoComponent)
  {
    this.videoComponent = videoComponent;
  }

  ////////////////////////////////////////////////////////////////
  // BIDdfWriteRequest
  ////////////////////////////////////////////////////////////////

  public IDdfWritable[] getWritableSource()
  {
    // No writable sources are attached: an empty array is returned rather than null, and the
    // setter below discards whatever it is given.
    return new IDdfWritable[]{};
  }

  public void setWritableSource(IDdfWritable[] p)
  {
  }

  public BDdfIdParams getWriteParameters()
  {
    BDdfCameraControlWriteParams writeParams = new BDdfCameraControlWriteParams();
    // The enum is read when the parameters are requested, so setFocusEnum must run before the
    // framework builds the write. toDataValue converts the enum into the value stored in the data
    // map.
    writeParams.addData("focusEnum", getFocusEnum().toDataValue());
    return writeParams;
  }

  public void setWriteParameters(BDdfIdParams p)
  {
    // no parameter to set,
  }

  /**
   * With this flag and the three below fixed at true, status handling for timeout, error, late
   * reply and normal reply is left entirely to the framework.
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
   * Returning true allows the framework to group this request with others.
   */
  public boolean isGroupable()
  {
    return true;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////

  protected BIVideoFocusControl videoComponent;

}
