package com.tridium.oncall.util;

import com.tridium.oncall.BOnCallList;
import com.tridium.oncall.BOnCallRecipient;

import javax.baja.sys.BAbsTime;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOnCallContactUserEventInfo holds info about an entry
 * in an On Call report
 */
public final class BOnCallContactUserEventInfo extends BStruct implements Comparable
{
  /*-
  class BOnCallContactUserEventInfo
  {
    properties
    (
      onCallRecipient 
                      string  default=""

      onCallList   string  default=""

      priority     string  default=""

      start        BAbsTime  default=BAbsTime.NULL

      end          BAbsTime  default=BAbsTime.NULL
    )
  }
  -*/
  
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  
////////////////////////////////////////////////////////////////
// Property "onCallRecipient"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>onCallRecipient</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#setOnCallRecipient
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#getOnCallRecipient
   */
  public static final Property onCallRecipient = newProperty(0, "", null);
  
  /**
   * Get the <code>onCallRecipient</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#onCallRecipient
   */
  public final String getOnCallRecipient() { return getString(onCallRecipient); }
  
  /**
   * Set the <code>onCallRecipient</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#onCallRecipient
   */
  public final void setOnCallRecipient(String v) { setString(onCallRecipient, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "onCallList"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>onCallList</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#setOnCallList
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#getOnCallList
   */
  public static final Property onCallList = newProperty(0, "", null);
  
  /**
   * Get the <code>onCallList</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#onCallList
   */
  public final String getOnCallList() { return getString(onCallList); }
  
  /**
   * Set the <code>onCallList</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#onCallList
   */
  public final void setOnCallList(String v) { setString(onCallList, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "priority"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>priority</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#setPriority
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#getPriority
   */
  public static final Property priority = newProperty(0, "", null);
  
  /**
   * Get the <code>priority</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#priority
   */
  public final String getPriority() { return getString(priority); }
  
  /**
   * Set the <code>priority</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#priority
   */
  public final void setPriority(String v) { setString(priority, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "start"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>start</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#setStart
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#getStart
   */
  public static final Property start = newProperty(0, BAbsTime.NULL, null);
  
  /**
   * Get the <code>start</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#start
   */
  public final BAbsTime getStart() { return (BAbsTime)get(start); }
  
  /**
   * Set the <code>start</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#start
   */
  public final void setStart(BAbsTime v) { set(start, v, null); }
  
////////////////////////////////////////////////////////////////
// Property "end"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the <code>end</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#setEnd
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#getEnd
   */
  public static final Property end = newProperty(0, BAbsTime.NULL, null);
  
  /**
   * Get the <code>end</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#end
   */
  public final BAbsTime getEnd() { return (BAbsTime)get(end); }
  
  /**
   * Set the <code>end</code> property.
   * @see com.tridium.oncall.util.BOnCallContactUserEventInfo#end
   */
  public final void setEnd(BAbsTime v) { set(end, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public final Type getType() { return TYPE; }
  /**
   * Struct with five properties: recipient name, list name, priority text, and the start and end
   * of one on-call period. ReportUtil adds these unnamed to its report component and sorts them
   * with compareTo.
   */
  public static final Type TYPE = Sys.loadType(BOnCallContactUserEventInfo.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  
  ///////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////
  
  public BOnCallContactUserEventInfo() {}
  
  /**
   * Only the display names of the recipient and the list are stored, resolved with the given
   * context, so the entry holds text rather than references.
   */
  public BOnCallContactUserEventInfo(BOnCallRecipient rec, BOnCallList list, String priority, 
                                  BAbsTime start, BAbsTime end, Context cx)
  {
    setOnCallRecipient(rec.getDisplayName(cx));
    setOnCallList(list.getDisplayName(cx));
    setPriority(priority);
    setStart(start);
    setEnd(end);
  }

  ///////////////////////////////////////////////////////////////////
  // Public API
  ///////////////////////////////////////////////////////////////////
  
  public final int compareTo(Object other)
  {
    // Entries are ordered by start time only; two entries with equal starts compare as 0 even when
    // their recipient, list or end differ, so sorting keeps no further order among them.
    BOnCallContactUserEventInfo otherEventInfo = ((BOnCallContactUserEventInfo)other);
    
    // Checked first, so the isBefore test below only ever sees two different times.
    if (getStart().equals(otherEventInfo.getStart()))
    {
      return 0;
    }
    else if (getStart().isBefore(otherEventInfo.getStart()))
    {
      return -1;
    }
    else
    {
      return 1;
    }
  }
  
  /**
   * Priority is left out of this text; only the recipient, list, start and end are shown.
   */
  public final String toDebugString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("Event rec: ");
    buf.append(getOnCallRecipient());
    buf.append(" list -> ");
    buf.append(getOnCallList());
    buf.append(" start -> ");
    buf.append(getStart().toString());
    buf.append(" end -> ");
    buf.append(getEnd().toString());
    return buf.toString();    
  }
}
