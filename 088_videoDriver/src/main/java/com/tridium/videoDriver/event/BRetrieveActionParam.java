package com.tridium.videoDriver.event;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * Carries the arguments of a retrieveEvents request and is handed back unchanged in both the
 * retrieveOk topic data and the retrieveFailed topic, so a listener can match a result or a
 * failure to its request by these fields.
 */
public class BRetrieveActionParam extends BStruct
{
  /**
   * Slot for timeIndex property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#getTimeIndex
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#setTimeIndex
   */
  public static final Property timeIndex = newProperty(0, BAbsTime.NULL, null);
  
  /**
   * Get the timeIndex property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#timeIndex
   */
  public BAbsTime getTimeIndex() { return (BAbsTime)get(timeIndex); }
  
  /**
   * Set the timeIndex property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#timeIndex
   */
  public void setTimeIndex(BAbsTime TimeIndex) { set(timeIndex, TimeIndex, null); }
  
  /**
   * Slot for numEvents property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#getNumEvents
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#setNumEvents
   */
  public static final Property numEvents = newProperty(0, 0, null);
  
  /**
   * Get the numEvents property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#numEvents
   */
  public int getNumEvents() { return getInt(numEvents); }
  
  /**
   * Set the numEvents property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#numEvents
   */
  public void setNumEvents(int NumEvents) { setInt(numEvents, NumEvents, null); }

  /**
   * Slot for clientSessionId property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#getClientSessionId
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#setClientSessionId
   */
  public static final Property clientSessionId = newProperty(0, Integer.MIN_VALUE, null);
  
  /**
   * Get the clientSessionId property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#clientSessionId
   */
  public int getClientSessionId() { return getInt(clientSessionId); }
  
  /**
   * Set the clientSessionId property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#clientSessionId
   */
  public void setClientSessionId(int ClientSessionId) { setInt(clientSessionId, ClientSessionId, null); }

  /**
   * Slot for faultCause property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#getFaultCause
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#setFaultCause
   */
  public static final Property faultCause = newProperty(0, BFormat.DEFAULT, null);
  
  /**
   * Get the faultCause property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#faultCause
   */
  public BFormat getFaultCause() { return (BFormat)get(faultCause); }
  
  /**
   * Set the faultCause property.
   * @see com.tridium.videoDriver.event.BRetrieveActionParam#faultCause
   */
  public void setFaultCause(BFormat FaultCause) { set(faultCause, FaultCause, null); }

  
////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
 
  public Type getType() { return TYPE; }
  /**
   * clientSessionId defaults to Integer.MIN_VALUE rather than 0, so an unset id can be told apart
   * from a session numbered 0.
   */
  public static final Type TYPE = Sys.loadType(BRetrieveActionParam.class);
}
