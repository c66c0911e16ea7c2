/*
 * Status value whose value is a BVideoEvent, so a video event can be passed to the proxy
 * extension's readOk. The value slot, value accessor and string form all go through the single
 * videoEvent property.
 */
package com.tridium.nvideo.event;

import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.status.BStatusValue;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoEventStatus
  extends BStatusValue
{
  /**
   * Leaves the default no-event value in place.
   */
  public BVideoEventStatus() {}

  public BVideoEventStatus(BVideoEvent videoEvent)
  {
    this.setVideoEvent(videoEvent);
  }

  public static final Property videoEvent = newProperty(0, BVideoEvent.makeNoEvent(), null);

  //region Properties

  public BVideoEvent getVideoEvent() { return (BVideoEvent)get(videoEvent); }
  public void setVideoEvent(BVideoEvent v) { set(videoEvent, v, null); }

  //endregion Properties

  public static final Type TYPE = Sys.loadType(BVideoEventStatus.class);
  public Type getType() { return TYPE; }

  /**
   * Names videoEvent as the value slot, matching what getValueValue returns.
   */
  public Property getValueProperty()
  {
    return BVideoEventStatus.videoEvent;
  }

  public BValue getValueValue()
  {
    return getVideoEvent();
  }

  public String valueToString(Context cx)
  {
    return getVideoEvent().toString(cx);
  }
  
}
