/*
 * Abstract base for requests that store a camera preset position. The position is held in a
 * property and the pan/tilt control in a plain field.
 */
package com.tridium.ddfVideo.comm.req;

import com.tridium.ddf.comm.req.BDdfRequest;
import com.tridium.videoDriver.camera.control.BIVideoPanTiltControl;

import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BDdfStorePresetReq
  extends BDdfRequest  
  implements BIDdfStorePresetReq
{
  /**
   * Defaults to the string "-". getPosition returns it only as a BValue, so callers that need a
   * particular value type must check or cast it.
   */
  public static final Property position = newProperty(0, BString.make("-"), null);

  public BValue getPosition() { return get(position); }

  public void setPosition(BValue v) { set(position, v, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfStorePresetReq.class);

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  protected BIVideoPanTiltControl videoComponent;

  /**
   * This reference is kept in a plain Java field, not in a property slot.
   */
  @Override
  public BIVideoPanTiltControl getVideoComponent() { return videoComponent; }
  
  @Override
  public void setVideoComponent(BIVideoPanTiltControl videoComponent) { this.videoComponent = videoComponent; }


}
