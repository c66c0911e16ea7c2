package com.tridium.videoDriver.event;

import com.tridium.videoDriver.enums.BVideoEventTypesEnum;

import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.control.BPointExtension;
import javax.baja.data.BIDataValue;
import javax.baja.driver.point.BProxyExt;
import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Each event holds a type, description, timestamp and normal flag; makeMetaData turns these into
 * facets merged onto alarm source extensions.
 */
public class BVideoEvent extends BStruct
{
  /**
   * Slot for eventType property.
   * @see com.tridium.videoDriver.event.BVideoEvent#getEventType
   * @see com.tridium.videoDriver.event.BVideoEvent#setEventType
   */
  public static final Property eventType = newProperty(0, BVideoEventTypesEnum.nullEvent, null);

  /**
   * Gets the event type.
   */
  public BVideoEventTypesEnum getEventType() { return (BVideoEventTypesEnum)get(eventType); }

  /**
   * Sets the event type.
   */
  public void setEventType(BVideoEventTypesEnum eventType) { set(BVideoEvent.eventType, eventType, null); }
    
  /**
   * Slot for description property.
   * @see com.tridium.videoDriver.event.BVideoEvent#getDescription
   * @see com.tridium.videoDriver.event.BVideoEvent#setDescription
   */
  public static final Property description = newProperty(0, "", null);
    
  /**
   * Gets the event description.
   */
  public String getDescription() { return getString(description); }

  /**
   * Sets the event description.
   */
  public void setDescription(String description) { setString(BVideoEvent.description, description, null); }
    
  /**
   * Slot for timestamp property.
   * @see com.tridium.videoDriver.event.BVideoEvent#getTimestamp
   * @see com.tridium.videoDriver.event.BVideoEvent#setTimestamp
   */
  public static final Property timestamp = newProperty(0, BAbsTime.DEFAULT, 
    BFacets.make("showMilliseconds", BBoolean.TRUE));
    
  /**
   * Gets the event timestamp.
   */
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  
  /**
   * Sets the timestamp.
   */
  public void setTimestamp(BAbsTime timestamp) { set(BVideoEvent.timestamp, timestamp, null); }
    
  /**
   * Slot for isNormal property.
   * @see com.tridium.videoDriver.event.BVideoEvent#getIsNormal
   * @see com.tridium.videoDriver.event.BVideoEvent#setIsNormal
   */
  public static final Property isNormal = newProperty(0, true, null);

    
  /**
   * Gets whether the event is normal.
   */
  public boolean getIsNormal() { return getBoolean(isNormal); }

  /**
   * Sets the event's normal status.
   */
  public void setIsNormal(boolean isNormal) { setBoolean(BVideoEvent.isNormal, isNormal, null); }

  /**
   * Slot for icon property.
   * @see com.tridium.videoDriver.event.BVideoEvent#getIcon
   * @see com.tridium.videoDriver.event.BVideoEvent#setIcon
   */
  public static final Property icon = newProperty(0, BIcon.std("alarm.png"), null);
    
  /**
   * Gets the icon property.
   */
  public BIcon getIcon() { return (BIcon)get(icon); }

  /**
   * Sets the icon property.
   */
  public void setIcon(BIcon icon) { set(BVideoEvent.icon, icon, null); }


  /**
   * Slot for metaData property.
   * @see com.tridium.videoDriver.event.BVideoEvent#getMetaData
   * @see com.tridium.videoDriver.event.BVideoEvent#setMetaData
   */
  public static final Property metaData = newProperty(0, BFacets.NULL, null);
    
  /**
   * Gets the alarm source extension's meta data.
   */
  public BFacets getMetaData() { return (BFacets)get(metaData); }

  /**
   * Sets the alarm source extension's meta data.
   */
  public void setMetaData(BFacets metaData) { set(BVideoEvent.metaData, metaData, null); }

  ////////////////////////////////////////////////////////////////////////
  //  Type
  ////////////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }
  /**
   * TYPE must be registered for this struct before any of the factory methods below are used.
   */
  public static final Type TYPE = Sys.loadType(BVideoEvent.class);
  
 
  ////////////////////////////////////////////////////////////////////////
  //  Description
  ////////////////////////////////////////////////////////////////////////
  
    public static BVideoEvent makeNoEvent() 
    {
      // Each factory sets the description to the type's display tag with a null context, so the
      // text is not localised to a caller.
      BVideoEvent event = new BVideoEvent(); 
      event.setEventType(BVideoEventTypesEnum.nullEvent);
      event.setDescription(BVideoEventTypesEnum.nullEvent.getDisplayTag(null));
      event.setIsNormal(true);
      return event;
    }
    
    /**
     * Motion starting is the only factory here that marks the event off-normal.
     */
    public static BVideoEvent makeMotionStarted() 
    {
      BVideoEvent event = new BVideoEvent(); 
      event.setEventType(BVideoEventTypesEnum.motionStarted);
      event.setDescription(BVideoEventTypesEnum.motionStarted.getDisplayTag(null));
      event.setIsNormal(false);
      return event;
    }
    
    public static BVideoEvent makeMotionStopped() 
    {
      BVideoEvent event = new BVideoEvent(); 
      event.setEventType(BVideoEventTypesEnum.motionStopped);
      event.setDescription(BVideoEventTypesEnum.motionStopped.getDisplayTag(null));
      event.setIsNormal(true);
      return event;
    }
    
    public static BVideoEvent makeEventExpired() 
    {
      BVideoEvent event = new BVideoEvent(); 
      event.setEventType(BVideoEventTypesEnum.eventExpired);
      event.setDescription(BVideoEventTypesEnum.eventExpired.getDisplayTag(null));
      event.setIsNormal(true);
      return event;
    }
    
  ////////////////////////////////////////////////////////////////////////
  //  Construction
  ////////////////////////////////////////////////////////////////////////

  public static BVideoEvent makeNormalEvent() {
    // Type stays nullEvent and the description empty; callers must set them.
    BVideoEvent alarm = new BVideoEvent();
    alarm.setIsNormal(true);
    return alarm;
  }
  
  public static BVideoEvent makeOffNormalEvent() {
    BVideoEvent event = new BVideoEvent();    
    event.setIsNormal(false);
    return event;
  }
  
  /**
   * Constructor.
   */
  public BVideoEvent() {}
  
  
  ////////////////////////////////////////////////////////////////////////
  //  Misc
  ////////////////////////////////////////////////////////////////////////
  
  public String toString(Context cx)
  {
    // Seconds, milliseconds and time zone are shown unless the context overrides them.
    BFacets f = EVENT_TIME_STAMP_TO_STRING_FACETS;
    
    // A facets context is merged over the defaults, so a caller may turn any of the three flags
    // off.
    if(cx instanceof BFacets) f = BFacets.make(f, (BFacets)cx);
      
    return "" + getEventType().toString(cx) + " <-> " + getTimestamp().toString(f)
      + " <-> " + getDescription();
  }
  
  /**
   * Updates the meta data of every BAlarmSourceExt on the parent point
   * of the given proxy ext.
   * The BVideoEvent is responsible for how to add any relevant meta data.
   */
  public void updateProxyAlarmExt(BProxyExt ext, BOrd baseOrd)
  {
    // find alarm source ext extensions and update them
    BPointExtension[] exts = ext.getParentPoint().getExtensions();
    // Every alarm source extension on the point gets the same meta data; other extension kinds are
    // skipped. baseOrd is not passed along; BOrd.NULL is used in its place.
    for(int i=0; i < exts.length; i++)
      if(exts[i] instanceof BAlarmSourceExt)
        updateAlarmExt((BAlarmSourceExt)exts[i], BOrd.NULL);
  }
  
  /**
   * This method will update a BAlarmSourceExt.
   * The BVideoEvent is responsible for how to add any relevant meta data.  
   */
  protected void updateAlarmExt(BAlarmSourceExt ext, BOrd baseOrd)
  { 
    // Only the meta data is updated here; the hyperlink helper below is not called from this path.
    updateAlarmExtMetaData(ext);
  }
  
  protected void updateAlarmExtHyperlinkOrd(BAlarmSourceExt ext, BOrd baseOrd)
  {
    BOrd hyperOrd = baseOrd;
    // The hyperlink is set only if a usable ord is given and the extension has none yet, so an
    // existing link is never overwritten.
    if(hyperOrd != null && !hyperOrd.equals(BOrd.NULL) && ext.getHyperlinkOrd().equals(BOrd.NULL))
      ext.setHyperlinkOrd(hyperOrd);
  }
  
  /**
   * The BVideoEvent is responsible for how to add any relevant meta data.  
   * Subclasses should override this method to 'make' and set any custom meta data in the ext. 
   */
  protected void updateAlarmExtMetaData(BAlarmSourceExt ext)
  {  
    // The new facets are merged onto the extension's existing meta data, so keys this event does
    // not produce are kept.
    ext.setMetaData(BFacets.make(ext.getMetaData(), makeMetaData()));
  }
  
  /**
   * The BVideoEvent is responsible for how to add any relevant meta data.  
   * Subclasses should override this method to 'make' and set any custom meta data in the ext. 
   */
  protected BFacets makeMetaData()
  {
    final String[] names;
    final BIDataValue[] values;  
        
    // Both branches give the same three keys; a null timestamp is stored as BAbsTime.NULL instead
    // of the value read from the slot.
    if (getTimestamp().isNull())
    {
              names = new String[] {FACET_VIDEO_EVENT_TYPE, FACET_VIDEO_EVENT_DESCRIPTION, FACET_VIDEO_EVENT_TIMESTAMP };
              values = new BIDataValue[] {BDynamicEnum.make(getEventType()), BString.make(getDescription()), BAbsTime.NULL};
    }
    else
    {
    	names = new String[] {FACET_VIDEO_EVENT_TYPE, FACET_VIDEO_EVENT_DESCRIPTION, FACET_VIDEO_EVENT_TIMESTAMP };
        values = new BIDataValue[] {BDynamicEnum.make(getEventType()), BString.make(getDescription()), getTimestamp()};
    }
    
    // The event's own metaData property is merged after the three standard keys, so it can replace
    // any of them.
    return BFacets.make(BFacets.make(names, values), getMetaData());
  }

  ////////////////////////////////////////////////////////////////
  // Facets
  ////////////////////////////////////////////////////////////////
  
  /**
   * Meta data names added to alarm source extensions.
   */
  public static final String FACET_VIDEO_EVENT_TYPE = "videoEventType";
  public static final String FACET_VIDEO_EVENT_DESCRIPTION = "videoEventDescription";
  public static final String FACET_VIDEO_EVENT_TIMESTAMP = "videoEventTimestamp";

  /**
   * Shared default facets for toString; built once and never mutated.
   */
  public static final BFacets EVENT_TIME_STAMP_TO_STRING_FACETS = BFacets.make("showSeconds", BBoolean.TRUE,
                                                                                "showMilliseconds", BBoolean.TRUE,
                                                                                "showTimeZone", BBoolean.TRUE);
}
