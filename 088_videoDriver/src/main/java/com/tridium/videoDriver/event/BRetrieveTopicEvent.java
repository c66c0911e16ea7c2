package com.tridium.videoDriver.event;

import javax.baja.sys.BComponent;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A component, not a struct, so it can hold the eventList vector whose children are added and
 * removed by name.
 */
public class BRetrieveTopicEvent extends BComponent
{
  /**
   * Slot for RetrieveParam property.
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#getRetrieveParam
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#setRetrieveParam
   */
  public static final Property retrieveParam = newProperty(0, new BRetrieveActionParam(), null);
  
  /**
   * Get the RetrieveParam property.
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#retrieveParam
   */
  public BRetrieveActionParam getRetrieveParam() { return (BRetrieveActionParam)get(retrieveParam); }
  
  /**
   * Set the RetrieveParam property.
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#retrieveParam
   */
  public void setRetrieveParam(BRetrieveActionParam RetrieveParam) { set(retrieveParam, RetrieveParam, null); }
  
  /**
   * Slot for eventList property.
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#getEventList
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#setEventList
   */
  public static final Property eventList = newProperty(0, new BVector(), null);
  
  /**
   * Get the EventList property.
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#eventList
   */
  public BVector getEventList() { return (BVector)get(eventList); }
  
  /**
   * Set the EventList property.
   * @see com.tridium.videoDriver.event.BRetrieveTopicEvent#eventList
   */
  public void setEventList(BVector EventList) { set(eventList, EventList, null); }

  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; }
  /**
   * TYPE is registered once through Sys.loadType and shared by every instance.
   */
  public static final Type TYPE = Sys.loadType(BRetrieveTopicEvent.class);
  
  /**
   * Only children that are BVideoEvent are returned; other children of the vector are skipped, and
   * an empty list gives an empty array.
   */
  public BVideoEvent[] getEventsArray()
  {
    // the BVideoEvent children of the event list
    return (BVideoEvent[]) getEventList().getChildren(BVideoEvent.class);        
  }

  /**
   * Replaces the whole list rather than merging; a null array throws before anything is added, but
   * only after the list is cleared.
   */
  public void setEventsArray(BVideoEvent[] events)
  {
    // The live child vector is edited in place, not a copy.
    BVector list = getEventList();
    // Clearing first keeps the slot names e0, e1, ... free, since adding a name that is already
    // present would fail.
    list.removeAll();
    
    //rebuild list
    for (int i = 0; i < events.length; i++)
      list.add("e" + i, events[i]);
  }


}
