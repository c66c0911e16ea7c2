package com.tridium.ddfVideo.event;

import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Wraps a BVideoEvent as a BIStatusValue
 *
 **/
@NiagaraType
@NiagaraProperty(
    name = "videoEvent",
    type = "BVideoEvent",
    defaultValue = "BVideoEvent.makeNoEvent()"
)
public class BDdfVideoEventStatus
    extends BStatusValue
{

    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.ddfVideo.event.BDdfVideoEventStatus(1320596080)1.0$ @*/

  //region Property "videoEvent"

  /**
   * Slot for the {@code videoEvent} property.
   * @see #getVideoEvent
   * @see #setVideoEvent
   */
  public static final Property videoEvent = newProperty(0, BVideoEvent.makeNoEvent(), null);

  /**
   * Get the {@code videoEvent} property.
   * @see #videoEvent
   */
  public BVideoEvent getVideoEvent() { return (BVideoEvent)get(videoEvent); }

  /**
   * Set the {@code videoEvent} property.
   * @see #videoEvent
   */
  public void setVideoEvent(BVideoEvent v) { set(videoEvent, v, null); }

  //endregion Property "videoEvent"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoEventStatus.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    public BDdfVideoEventStatus() {}
    public BDdfVideoEventStatus(BVideoEvent videoEvent) {
        // The event is set on this status as given, with no copy.
        setVideoEvent(videoEvent);
    }

    ////////////////////////////////////////////////////////////////
    // BStatusValue
    ////////////////////////////////////////////////////////////////

    /**
     * Gets the property which contains the value.
     */
    public Property getValueProperty() {
        // The event itself is the status value, so the value is a complex BVideoEvent and not a
        // primitive.
        return videoEvent;
    }

    /**
     * Gets the BVideoEvent instance's value
     */
    public BValue getValueValue() {
        return getVideoEvent();
    }

    /**
     * This method returns the string representation of the status value.
     * Not the full String representation of this BStatusValue.
     */
    public String valueToString(Context cx) {
        // Only the event is formatted here; status flags are left to the full toString.
        return getVideoEvent().toString(cx);
    }
}
