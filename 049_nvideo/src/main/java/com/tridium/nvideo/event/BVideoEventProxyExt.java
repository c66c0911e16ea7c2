package com.tridium.nvideo.event;

import com.tridium.videoDriver.camera.BIVideoCamera;
import com.tridium.videoDriver.dvr.BIVideoDvr;
import com.tridium.videoDriver.enums.BVideoEventTypesEnum;
import com.tridium.videoDriver.event.BIVideoEventDetection;
import com.tridium.videoDriver.event.BIVideoEventSource;
import com.tridium.videoDriver.event.BVideoEvent;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BStringPoint;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.license.LicenseException;
import javax.baja.naming.BOrd;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

public abstract class BVideoEventProxyExt
  extends BProxyExt
  implements BIVideoEventSource, BIVideoEventDetection
{
  public static final BRelTime DEFAULT_EVENT_EXPIRATION = BRelTime.makeSeconds(45);

  public static final Property mostRecentEvent = newProperty(Flags.READONLY, BVideoEvent.makeNoEvent(), null);
  public static final Property autoExpiration = newProperty(0, true, null);
  public static final Property autoExpirationInterval = newProperty(0, DEFAULT_EVENT_EXPIRATION, null);
  public static final Action enableDetection = newAction(0, null);
  public static final Action disableDetection = newAction(0, null);
  public static final Action eventExpired = newAction(Flags.HIDDEN, null);
  public static final Topic videoEventOccurred = newTopic(0, null);

  //region Properties

  public BVideoEvent getMostRecentEvent() { return (BVideoEvent)get(mostRecentEvent); }
  public void setMostRecentEvent(BVideoEvent v) { set(mostRecentEvent, v, null); }

  public boolean getAutoExpiration() { return getBoolean(autoExpiration); }
  public void setAutoExpiration(boolean v) { setBoolean(autoExpiration, v, null); }

  public BRelTime getAutoExpirationInterval() { return (BRelTime)get(autoExpirationInterval); }
  public void setAutoExpirationInterval(BRelTime v) { set(autoExpirationInterval, v, null); }


  //endregion Properties

  //region Actions

  public void enableDetection() { invoke(enableDetection, null, null); }
  public void disableDetection() { invoke(disableDetection, null, null); }
  public void eventExpired() { invoke(eventExpired, null, null); }

  //endregion Actions

  //region Topics

  public void fireVideoEventOccurred(BVideoEvent event) { fire(videoEventOccurred, event, null); }

  //endregion Topics

  public static final Type TYPE = Sys.loadType(BVideoEventProxyExt.class);
  public Type getType() { return TYPE; }

  /**
   * Final so subclasses hook in through videoProxyExtStarted instead; a missing license marks the
   * extension config-fatal but super.started still runs.
   */
  public final void started() throws Exception
  {
    try
    {
      Sys.getLicenseManager().checkFeature("tridium", "videoDriver");
      videoProxyExtStarted();
    }
    catch (LicenseException e)
    {
      configFatal(e.toString());
    }
    super.started();
  }

  /**
   * Default start hook clears stale status so the point does not show stale before its first event
   * arrives.
   */
  public void videoProxyExtStarted()
  {
    setStale(false, null);
  }

  /*- Proxying ------------------*/

  public BReadWriteMode getMode()
  {
    return (getParentPoint().isWritablePoint()) ?
        BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  /**
   * Walks up the component tree to the nearest DVR ancestor; returns null when none exists.
   */
  public BIVideoDvr getVideoDvr()
  {
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BIVideoDvr))
      parent = parent.getParent();
    return (BIVideoDvr)parent;
  }

  /**
   * Walks up to the nearest camera ancestor; returns null when the extension is not under a
   * camera.
   */
  public BIVideoCamera getVideoCamera()
  {
    BComplex parent = getParent();
    while (parent != null && !(parent instanceof BIVideoCamera))
      parent = parent.getParent();
    return (BIVideoCamera)parent;
  }

  //region BIVideoEventSource
  public BVideoEventTypesEnum getEventTypeEnum()
  {
    // Base sources report nullEvent; subclasses override to name the event kind they produce.
    return BVideoEventTypesEnum.nullEvent;
  }

  public Topic getVideoEventTopic()
  {
    return videoEventOccurred;
  }
  //endregion
  
  //region BVideoEvent Helpers

  public void doEventExpired()
  {
    // Builds a synthetic expiry event from a copy of the last event so the stored record is not
    // changed in place, and flips its normal flag.
    BVideoEvent newEvent = (BVideoEvent)getMostRecentEvent().newCopy();
    newEvent.setTimestamp(BAbsTime.now());
    newEvent.setEventType(BVideoEventTypesEnum.eventExpired);
    newEvent.setIsNormal(!newEvent.getIsNormal());

    // Routed through readOk so expiry gets the same fire, alarm and push handling as a device
    // event.
    readOk(new BVideoEventStatus(newEvent));
  }

  //endregion

  //region BIVideoEventDetection

  /**
   * Determines if the event is normal.
   * @param status The status to test.
   * @return true if the event is in the 'normal' state.
   */
  public boolean isEventNormal(BVideoEvent status)
  {
    return status.getIsNormal();
  }

  /**
   * if the event is offnormal
   * @param status The status to test.
   * @return true if the event is in the 'offnormal' state.
   */
  public boolean isEventOffnormal(BVideoEvent status)
  {
    return !isEventNormal(status);
  }

  /**
   * Determines if the event is automatically expired or not. If it is not, then it is expected that
   * the downstream consumers will reset/expire/acknowledge the event on its own.
   * 
   * @param status The status to test.
   * @return TRUE if the event should be auto expired, FALSE if not (state or downstream consumers
   * will take care of the expiration mechanism)
   */
  public boolean isAutomaticExpiration(BVideoEvent status)
  {
    // Always true here, so the autoExpiration property alone decides whether an expiry is
    // scheduled.
    return true;
  }

  /**
   * Gets the interval that the event will automatically expire at after the 
   * event has fired and the event is in the 'offnormal or new' state.
   * 
   * @param status The status to test.
   * @return the expiration interval
   */
  public BRelTime getAutomaticExpirationInterval(BVideoEvent status)
  {
    return getAutoExpirationInterval();
  }

  //endregion BIVideoEventDetection

  //region BProxyExt Overrides

  public void readOk(BStatusValue newValue)
  {
    // Only BVideoEventStatus is accepted; any other status value is rejected with an exception.
    if (!(newValue instanceof BVideoEventStatus))
      throw new IllegalArgumentException("Given 'newValue' needs to be an instance of BVideoEventStatus");

    BVideoEventStatus newStatus = (BVideoEventStatus)newValue;
    BVideoEvent videoEvent = newStatus.getVideoEvent();

    // A copy is stored, so later edits to the incoming event do not alter mostRecentEvent.
    setMostRecentEvent((BVideoEvent)videoEvent.newCopy());

    // This should always be fired
    fireVideoEventOccurred(newStatus.getVideoEvent());

    BControlPoint parent = getParentPoint();

    // If the auto-expiration ticket is running, cancel it
    if (eventExpirationTicket != null)
    {
      // Any pending expiry is cancelled on every event, so a repeat offnormal event restarts the
      // interval rather than stacking tickets.
      eventExpirationTicket.cancel();
    }

    // Evaluate the event and set the correct states, then do we need to schedule an expiration
    boolean alarmed = isEventOffnormal(videoEvent);
    if (alarmed)
    {
      // Only the first offnormal event after a normal one updates the alarm extension and is
      // remembered; repeats keep the original record.
      if (currentOffNormalEvent == null)
      {
        // This is the first time the offnormal state has been found, make sure ProxyExt alarmExt is set
        videoEvent.updateProxyAlarmExt(this, BOrd.NULL);

        // Set the current off-normal alarm record to the state that is currently transition to "offnormal"
        // so that we can reference it when the auto-expiration fires.
        currentOffNormalEvent = videoEvent;
      }
      
      if (getAutoExpiration())
      {
        // Schedule the expiration ticket
        eventExpirationTicket =
            Clock.schedule(this, getAutomaticExpirationInterval(videoEvent), eventExpired, null);
      }
    }
    else
    {
      // When this is received, we can clear our record of the "offnormal" event transition that occurred
      currentOffNormalEvent = null;
    }

    BStatusValue valueToPush = null;

    // Numeric points get the event time in milliseconds; expiry events push nothing, leaving the
    // value from the real event.
    if (parent instanceof BINumeric)
    {
      // Don't push up a sub-state update from an event expiration
      if (videoEvent.getEventType() != BVideoEventTypesEnum.eventExpired)
        valueToPush = new BStatusNumeric(videoEvent.getTimestamp().getMillis());
    }
    else if (parent instanceof BIBoolean)
    {
      valueToPush = new BStatusBoolean(alarmed);
    }
    else if (parent instanceof BIEnum)
    {
      // Assumes any BIEnum parent is a BEnumPoint; ordinal 1 means offnormal, 0 normal, keeping
      // the existing range.
      BEnumPoint enumPoint = (BEnumPoint)parent;
      BStatusEnum outStatus = enumPoint.getOut();
      valueToPush = new BStatusEnum(BDynamicEnum.make(
          isEventOffnormal(videoEvent) ? 1 : 0, outStatus.getValue().getRange()));
    }
    else if (parent instanceof BStringPoint)
    {
      valueToPush = new BStatusString(videoEvent.toString(CONTEXT_PROXY_UPDATE));
    }
    else
    {
      // Points of any other kind throw instead of pushing a value.
      throw new IllegalArgumentException("Unsupported control point type: " + parent.getType().getTypeSpec());
    }

    // Call super to push down this event
    if (valueToPush != null)
      super.readOk(valueToPush);
  }

  /*- Abstract Methods --------*/

  protected abstract void implEnableDetection( boolean enabled )
    throws Exception;

  /*- Action Methods ------------------*/

  public void doEnableDetection()
  {
    try
    {
      implEnableDetection(true);
      // Reports the current read value back as the write result, so enable or disable does not
      // change the point value.
      writeOk(getReadValue());
    }
    catch (Exception ex)
    {
      writeFail(ex.toString());
    }
  }

  public void doDisableDetection()
  {
    try
    {
      implEnableDetection(false);
      writeOk(getReadValue());
    }
    catch (Exception ex)
    {
      writeFail(ex.toString());
    }
  }


  /*- Fields ------------------*/

  protected Clock.Ticket eventExpirationTicket;
  /**
   * Holds the event that began the current offnormal period; null while normal.
   */
  protected BVideoEvent currentOffNormalEvent = null;

  /*- Constants --------*/
  
  public static final BasicContext CONTEXT_PROXY_UPDATE = new BasicContext();
}
