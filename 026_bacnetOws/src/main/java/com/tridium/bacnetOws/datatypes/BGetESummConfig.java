/*
 * Holds the filter settings for a GetEnrollmentSummary request and turns them into the values a
 * request needs. Each filter is a property whose default means no filter. The is...Used methods
 * compare a property with that default, and the ...Filter getters return the value only when it is
 * used, otherwise null or -1. toString gives a compact one-line text for the jobs context and an
 * indented multi-line text for any other context. Both forms always list the acknowledgment and
 * list the other filters only when they are used.
 */
package com.tridium.bacnetOws.datatypes;

import com.tridium.bacnet.datatypes.BPriorityFilter;
import com.tridium.bacnet.datatypes.BRequestConfig;
import com.tridium.bacnet.enums.BAcknowledgmentFilter;
import com.tridium.bacnet.enums.BEventStateFilter;
import com.tridium.bacnetOws.BBacnetOwsNetwork;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetRecipientProcess;
import javax.baja.bacnet.enums.BBacnetEventType;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BGetESummConfig defines the parameters sent for the
 * GetEnrollmentSummary-Request.
 *
 */
public class BGetESummConfig extends BRequestConfig
{
  /**
   * Target device of the request; the job reads it directly, and it has no ...Used test.
   */
  public static final Property deviceAddress =  newProperty(4, BBacnetAddress.DEFAULT, null);
  /**
   * Acknowledgment filter, defaulting to all; it is always sent, so it has no ...Used test.
   */
  public static final Property acknowledgment =  newProperty(0, BAcknowledgmentFilter.all, null);
  public static final Property enrollment =  newProperty(0, new BBacnetRecipientProcess(), null);
  public static final Property eventState =  newProperty(0, BEventStateFilter.all, null);
  /**
   * The default is a dynamic enum with ordinal -1 whose range holds the single tag "all", so an
   * unchanged event type counts as unused and getEventTypeFilter returns null.
   */
  public static final Property eventType =  newProperty(0, BDynamicEnum.make(-1,
    BEnumRange.make(BBacnetEventType.TYPE, new int[]{-1}, new String[]{"all"})), null);
  public static final Property priority =  newProperty(0, new BPriorityFilter(), null);
  /**
   * -1 is the unused default, and getNotificationClassFilter returns -1 when the value matches it.
   */
  public static final Property notificationClass =  newProperty(0, -1L, null);

  public BBacnetAddress getDeviceAddress()
  {
    return (BBacnetAddress)get(deviceAddress);
  }

  public void setDeviceAddress(BBacnetAddress v)
  {
    set(deviceAddress, v, null);
  }

  public BAcknowledgmentFilter getAcknowledgment()
  {
    return (BAcknowledgmentFilter)get(acknowledgment);
  }

  public void setAcknowledgment(BAcknowledgmentFilter v)
  {
    set(acknowledgment, v, null);
  }

  public BBacnetRecipientProcess getEnrollment()
  {
    return (BBacnetRecipientProcess)get(enrollment);
  }

  public void setEnrollment(BBacnetRecipientProcess v)
  {
    set(enrollment, v, null);
  }

  public BEventStateFilter getEventState()
  {
    return (BEventStateFilter)get(eventState);
  }

  public void setEventState(BEventStateFilter v)
  {
    set(eventState, v, null);
  }

  public BEnum getEventType()
  {
    return (BEnum)get(eventType);
  }

  public void setEventType(BEnum v)
  {
    set(eventType, v, null);
  }

  public BPriorityFilter getPriority()
  {
    return (BPriorityFilter)get(priority);
  }

  public void setPriority(BPriorityFilter v)
  {
    set(priority, v, null);
  }

  public long getNotificationClass()
  {
    return getLong(notificationClass);
  }

  public void setNotificationClass(long v)
  {
    setLong(notificationClass, v, null);
  }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  /**
   * Get the type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BGetESummConfig.class);

//////////////////////////////////////////////////////////////////
// Utility Methods
//////////////////////////////////////////////////////////////////

  public String toString(Context cx)
  {
    StringBuffer sb = new  StringBuffer();
    // The jobs context selects the compact form; any other context, including null, gets the
    // multi-line form.
    if(cx == BBacnetOwsNetwork.jobContext) // short display
    {
      // Example: when only the priority differs from its default, the result is the ack text
      // followed by "; priorityFilter:" and the priority text, with nothing in between.
      sb.append("ack:").append(getAcknowledgment());
      if(isEnrollmentUsed())
      {
        sb.append("; enrollment:").append(getEnrollment());
      }
      if(isEventStateUsed())
      {
        sb.append("; eventState:").append(getEventState());
      }
      if(isEventTypeUsed())
      {
        sb.append("; eventTypeFilter:").append(getEventType());
      }
      if(isPriorityUsed())
      {
        sb.append("; priorityFilter:").append(getPriority());
      }
      if(isNotificationClassUsed())
      {
        sb.append("; notificationClassFilter:").append(getNotificationClass());
      }
    }
    else
    {
      // Replaces the empty buffer; each entry starts with a newline and two spaces, so the text
      // begins on its own line.
      sb = new StringBuffer("\n  ackFilter:").append(getAcknowledgment());
      if(isEnrollmentUsed())
      {
        sb.append("\n  enrollmentFilter:").append(getEnrollment());
      }
      if(isEventStateUsed())
      {
        sb.append("\n  eventStateFilter:").append(getEventState());
      }
      if(isEventTypeUsed())
      {
        sb.append("\n  eventTypeFilter:").append(getEventType());
      }
      if(isPriorityUsed())
      {
        sb.append("\n  priorityFilter:").append(getPriority());
      }
      if(isNotificationClassUsed())
      {
        sb.append("\n  notificationClassFilter:").append(getNotificationClass());
      }
    }

    return sb.toString();
  }

  public boolean isEnrollmentUsed()
  {
    // A recipient process equivalent to a freshly constructed one counts as unused.
    return !enrollment.isEquivalentToDefaultValue(getEnrollment());
  }

  public boolean isEventStateUsed()
  {
    return !eventState.isEquivalentToDefaultValue(getEventState());
  }

  public boolean isEventTypeUsed()
  {
    return !eventType.isEquivalentToDefaultValue(getEventType());
  }

  public boolean isPriorityUsed()
  {
    return !priority.isEquivalentToDefaultValue(getPriority());
  }

  public boolean isNotificationClassUsed()
  {
    // Compares the stored value object rather than the long, because the check is made against the
    // property's default of -1.
    return !notificationClass.isEquivalentToDefaultValue(get(notificationClass));
  }

  public BAcknowledgmentFilter getAcknowledgmentFilter()
  {
    return getAcknowledgment();
  }

  public BBacnetRecipientProcess getEnrollmentFilter()
  {
    // Null here means the enrollment filter is left out of the request arguments.
    return isEnrollmentUsed()? getEnrollment() : null;
  }

  public BEventStateFilter getEventStateFilter()
  {
    return isEventStateUsed()? getEventState() : null;
  }

  public BEnum getEventTypeFilter()
  {
    return isEventTypeUsed()? getEventType() : null;
  }

  public BPriorityFilter getPriorityFilter()
  {
    return isPriorityUsed()? getPriority() : null;
  }

  public long getNotificationClassFilter()
  {
    // Returns -1 when the class equals its default, the value that stands for no notification
    // class filter.
    return isNotificationClassUsed()? getNotificationClass() : -1;
  }

  /**
   * Resolves a class by name, returning it as is when isArray is set and its component type
   * otherwise; a missing class surfaces as NoClassDefFoundError rather than a checked exception.
   */
  static Class classForName(String type, boolean isArray)
  {
    try
    {
      Class clazz = Class.forName(type);
      return isArray? clazz : clazz.getComponentType();
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
