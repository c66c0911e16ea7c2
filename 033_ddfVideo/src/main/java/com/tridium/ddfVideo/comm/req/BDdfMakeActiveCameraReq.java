package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfVideo.display.BDdfVideoDisplay;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDdfMakeActiveCameraReq Make the id the active camera.
 *
 */
public abstract class BDdfMakeActiveCameraReq
    extends BDdfRequest
    implements BIDdfMakeActiveCameraReq
{
  public BDdfIdParams getDeviceId()
  {
    return (BDdfIdParams)get(deviceId);
  }
  public void setDeviceId(BDdfIdParams v)
  {
    set(deviceId, v, null);
  }
  /**
   * The default is an empty id object until setActiveCameraId supplies one.
   */
  public static final Property deviceId = newProperty(0, new BDdfIdParams(), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfMakeActiveCameraReq.class);

  ////////////////////////////////////////////////////////////////
  // BIDdfMakeActiveCameraReq
  ////////////////////////////////////////////////////////////////

  /**
   * Sets the deviceId to set active.
   *
   * @param makeActiveId
   */
  public void setActiveCameraId(BDdfIdParams makeActiveId)
  {
    // This is an alias for setDeviceId, so both names read and write the same deviceId slot.
    setDeviceId(makeActiveId);
  }

  /**
   * Returns the deviceId to set active.
   */
  public BDdfIdParams getActiveCameraId()
  {
    return getDeviceId();
  }

  /**
   * Sets the videoDisplay of this request.
   *
   * @param videoDisplay
   */
  public void setVideoDisplay(BDdfVideoDisplay videoDisplay)
  {
    // This is a plain field, not a property, so it is not stored or copied with the component's
    // slots.
    this.videoDisplay = videoDisplay;
  }

  /**
   * Gets the videoDisplay of this request.
   */

  public BDdfVideoDisplay getVideoDisplay()
  {
    // This is null unless setVideoDisplay was called.
    return videoDisplay;
  }

  ////////////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////////////
  protected BDdfVideoDisplay videoDisplay;

}
