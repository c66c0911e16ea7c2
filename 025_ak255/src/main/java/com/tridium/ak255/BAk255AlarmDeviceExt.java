/*
 * Mirrors an ak255 device's alarms as child BAk255AlarmDetail components named alm_ followed by
 * the alarm reference. The readAlarms action is queued on the owning device and does the work in
 * order. It reads the device time, flags every existing alarm as orphaned, and sends a summary
 * request whose reply decodeAlarmSummary turns into active, acked and cleared reference arrays. It
 * then sends one detail request per positive reference. decodeAlarmDetail adds, updates or removes
 * a child for each detail reply, and alarms still flagged orphaned at the end are removed.
 */
package com.tridium.ak255;

import com.tridium.ak255.comm.req.BAk255ReadAlarmDetailRequest;
import com.tridium.ak255.comm.req.BAk255ReadAlarmSummaryRequest;
import com.tridium.ak255.comm.rsp.ParseUtil;
import com.tridium.ak255.components.BAk255AlarmDetail;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.driver.BDeviceExt;
import javax.baja.log.Log;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

public class BAk255AlarmDeviceExt
    extends BDeviceExt
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "readInProcess"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>readInProcess</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#getReadInProcess
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#setReadInProcess
   */
  public static final Property readInProcess = newProperty(Flags.TRANSIENT|Flags.HIDDEN, false, null);

  /**
   * Get the <code>readInProcess</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#readInProcess
   */
  public boolean getReadInProcess() { return getBoolean(readInProcess); }

  /**
   * Set the <code>readInProcess</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#readInProcess
   */
  public void setReadInProcess(boolean v) { setBoolean(readInProcess, v, null); }

////////////////////////////////////////////////////////////////
// Property "showAcked"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>showAcked</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#getShowAcked
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#setShowAcked
   */
  public static final Property showAcked = newProperty(0, true, null);

  /**
   * Get the <code>showAcked</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#showAcked
   */
  public boolean getShowAcked() { return getBoolean(showAcked); }

  /**
   * Set the <code>showAcked</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#showAcked
   */
  public void setShowAcked(boolean v) { setBoolean(showAcked, v, null); }

////////////////////////////////////////////////////////////////
// Property "showCleared"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>showCleared</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#getShowCleared
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#setShowCleared
   */
  public static final Property showCleared = newProperty(0, false, null);

  /**
   * Get the <code>showCleared</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#showCleared
   */
  public boolean getShowCleared() { return getBoolean(showCleared); }

  /**
   * Set the <code>showCleared</code> property.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#showCleared
   */
  public void setShowCleared(boolean v) { setBoolean(showCleared, v, null); }

////////////////////////////////////////////////////////////////
// Action "readAlarms"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>readAlarms</code> action.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#readAlarms()
   */
  public static final Action readAlarms = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>readAlarms</code> action.
   * @see com.tridium.ak255.BAk255AlarmDeviceExt#readAlarms
   */
  public void readAlarms() { invoke(readAlarms, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Returns this object's instance of Type.
   */
  public Type getType() { return TYPE; }

  /**
   * Returns the static Type singleton.
   */
  public static final Type TYPE = Sys.loadType(BAk255AlarmDeviceExt.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
  public BAk255AlarmDeviceExt()
  {
    // doReadAlarms sets this again from the child count before any detail is decoded.
    alreadyHasAlarms = false;
  }

  /**
   * Trace output for summary replies, detail replies and reply errors goes to this log.
   */
  public static Log alarmLog = Log.getLog("ak255.alarm");

  public final BAk255Network getAk255Network() { return  (BAk255Network)getNetwork(); }

  /**
   * Walks up the parent chain and returns the first BAk255Device ancestor; if none is found, the
   * final return yields the local, which is still null.
   */
  public final BAk255Device getAk255Device()
  {
    BAk255Device device = null;

    if (device == null)
    {
      BComplex complex = getParent();
      for( ; complex != null; complex=complex.getParent() )
      {
        if (complex instanceof BAk255Device)
        {
          return (BAk255Device)complex;
        }
      }
    }
    return device;
  }

  /**
   * readAlarms is handed to the owning device's async queue. When the ext is not running or the
   * device is disabled or down, nothing is queued and null is returned.
   */
  public IFuture post(Action action, BValue argument, Context context)
  {
    if (action.equals(readAlarms))
    {
      BStatus stat = getAk255Device().getStatus();
      if (isRunning() && !stat.isDisabled()  && !stat.isDown())
      {
        return getAk255Device().postAsync(new Invocation(this, action, argument, context));
      }
      else return null;
    }
    else
      return super.post(action, argument, context);
  }

  public Type getDeviceType()
  {
    return BAk255Device.TYPE;
  }

  public Type getDeviceFolderType()
  {
    return null;
  }

  /**
   * Runs the whole refresh in sequence. Orphan flags are set before any request, so the sweep at
   * the end removes every alarm that still carries the flag after this pass. The summary goes
   * first because it supplies the references the detail reads use.
   */
  public void doReadAlarms()
  {
    getAk255Device().doReadDateTime();
    // Set back to false only after the orphan sweep at the end of this method.
    setReadInProcess(true);

    // Loads the BAk255AlarmDetail array class by name and, because the flag is false, takes its
    // element class for getChildren.
    Class alarmDetailClass = classForName("[Lcom.tridium.ak255.components.BAk255AlarmDetail;", false);
    BAk255AlarmDetail[] alarms = (BAk255AlarmDetail[])getChildren(alarmDetailClass);
    // Recorded before any new child is added, so decodeAlarmDetail knows whether to move newly
    // added alarms above existing ones.
    alreadyHasAlarms = (alarms.length > 0);
    for(int i=0; i < alarms.length; i++)
      alarms[i].setIsOrphaned(true);

    // Sent through communicateSync only when the device and its network both exist.
    BAk255ReadAlarmSummaryRequest req = new BAk255ReadAlarmSummaryRequest(this);
    BAk255Device device = getAk255Device();
    if (device != null)
    {
      BAk255Network network = (BAk255Network) device.getNetwork();
      if (network != null)
      {
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
      }
    }

    // Uses the reference arrays as the summary left them; a list absent from the summary reply
    // keeps the array from an earlier read.
    doReadAlarmDetail();

    // Children are fetched again because detail decoding may have added or removed alarms.
    alarmDetailClass = classForName("[Lcom.tridium.ak255.components.BAk255AlarmDetail;", false);
    alarms = (BAk255AlarmDetail[])getChildren(alarmDetailClass);
    for (int i=0; i < alarms.length; i++)
    {
      // An alarm whose orphan flag is still set was not confirmed in this pass and is dropped.
      if (alarms[i].getIsOrphaned()) remove(alarms[i]);
    }

    setReadInProcess(false);
  }

  /**
   * Active references are always read; acked and cleared ones only when the matching show flag is
   * on.
   */
  public void doReadAlarmDetail()
  {
    doReadAlarmDetail("active", activeRefs);

    if (getShowAcked())
      doReadAlarmDetail("acked", ackedRefs);
    if (getShowCleared())
      doReadAlarmDetail("cleared", clearedRefs);
  }

  /**
   * Sends one detail request per reference and skips zero and negative entries. For example, refs
   * {12, 0, -1, 7} produce requests for 12 and 7 only.
   */
  public void doReadAlarmDetail(String type, long[] refs)
  {
    // no summary has supplied references of this kind yet
    if (refs == null) return;

    for(int i=0; i < refs.length; i++)
    {
      if (refs[i] > 0)
      {
        BAk255ReadAlarmDetailRequest req = new BAk255ReadAlarmDetailRequest(this, type, refs[i]);
        BAk255Device device = getAk255Device();
        if (device != null)
        {
          BAk255Network network = (BAk255Network) device.getNetwork();
          if (network != null)
          {
            DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
          }
        }
      }
    }
  }

  /**
   * Handles one detail reply. It returns early on a nonzero error attribute, a missing ref
   * element, or a ref that does not parse to a non-negative number. Ref 42 maps to slot alm_42, so
   * the same alarm lands in the same slot on every read.
   */
  public void decodeAlarmDetail(XElem resp)
  {
    if (alarmLog.isTraceOn())
    {
      alarmLog.trace(this.getDevice().getDisplayName(null) + ": Alarm Detail");
      resp.dump();
    }

    if (decodeReplyError(resp)) return;

    long ref = -1;
    XElem elem = resp.elem("ref");
    if (elem == null) return;

    try
    {
      ref = Long.parseLong(elem.content(0).toString());
    }
    catch (Exception e)
    {
      ref = -1;
    }
    if (ref < 0) return;

    String refID = "alm_" + ref;

    // A new alarm is added as a transient slot only in three cases: active and unacked, acked but
    // not cleared with showAcked on, or cleared with showCleared on.
    if (get(refID) == null)//new alarm detail to add
    {
      BAk255AlarmDetail alarm = new BAk255AlarmDetail();
      alarm.decodeAlarm(resp, this);
      if ( ( alarm.isActive() && !alarm.isAcked() ) ||
           ( !alarm.isCleared() && alarm.isAcked() && getShowAcked() ) ||
           ( alarm.isCleared() && getShowCleared() ) )
      {
        Property prop = add(refID, alarm, Flags.TRANSIENT);
        if (alreadyHasAlarms)
        {
          // Only when alarms existed before this read is the new slot moved to the top of the slot
          // order.
          reorderToTop(prop);
        }
      }
    }
    else//update existing alarm
    {
      // An existing alarm is decoded in place, then removed if it is now cleared while showCleared
      // is off, or acked but not cleared while showAcked is off.
      BAk255AlarmDetail alarm = (BAk255AlarmDetail)get(refID);
      alarm.decodeAlarm(resp, this);
      if ((alarm.isCleared() && !getShowCleared()) ||
          (!alarm.isCleared() && alarm.isAcked() && !getShowAcked())) remove(alarm);
    }
  }

  /**
   * Stores the reply's reference lists for the detail pass. An error attribute is only logged
   * here, so a reply with an error still replaces any lists it carries. Each array is replaced
   * only when its element is present.
   */
  public void decodeAlarmSummary(XElem resp)
  {
    if (alarmLog.isTraceOn())
    {
      alarmLog.trace(this.getDevice().getDisplayName(null) + ": Alarm Summary\n");
      resp.dump();
    }

    decodeReplyError(resp);

    int totalAlarms = 0;
    XElem elem = resp.elem("total");
    if (elem != null)
    {
      String sValue = elem.text(0).toString();
      totalAlarms = ParseUtil.parseInteger(sValue);
    }

    elem = resp.elem("active");
    if (elem != null)
    {
      activeRefs = decodeReferences(elem);
    }
    elem = resp.elem("acked");
    if (elem != null)
    {
      ackedRefs = decodeReferences(elem);
    }
    elem = resp.elem("cleared");
    if (elem != null)
    {
      clearedRefs = decodeReferences(elem);
    }
  }

  /**
   * Builds an array sized to all child elements. Entries for elements not named ref stay 0, and
   * unparsable ref text becomes -1. For example, ref 5, then x 9, then ref a yields {5, 0, -1}.
   */
  private final long[] decodeReferences(XElem refs)
  {
    XElem[] refElems = refs.elems();
    long[] refLongs = new long[refElems.length];
    for (int i = 0; i < refElems.length; i++)
    {
      String value = refElems[i].text(0).toString();
      if (refElems[i].name().equals("ref"))
        try
        {
          refLongs[i] = Long.parseLong(value);
        }
        catch (Exception e)
        {
          refLongs[i] = -1;
        }
    }
    return refLongs;
  }

  /**
   * Returns true when the error attribute is nonzero; a missing attribute counts as 0.
   */
  public boolean decodeReplyError(XElem elem)
  {
    int error = elem.geti("error", 0);
    if (error != 0)
    {
      alarmLog.trace("reply error: " + error);
      return true;
    }
    else return false;
  }

  /**
   * With the flag false, turns an array class name into its element class; a missing class is
   * rethrown as NoClassDefFoundError.
   */
  static Class classForName(String s, boolean flag)
  {
    try
    {
      Class class1 = Class.forName(s);
      if(!flag)
        class1 = class1.getComponentType();
      return class1;
    }
    catch(ClassNotFoundException classnotfoundexception)
    {
      String s1 = classnotfoundexception.getMessage();
      throw new NoClassDefFoundError(s1);
    }
  }

  public BIcon getIcon() { return icon; }

  private final static BIcon icon = BIcon.std("alarm/alarmClassExtension.png");
  /**
   * Null until a summary carries the matching list, which makes doReadAlarmDetail skip that kind.
   */
  private long[] activeRefs;
  private long[] ackedRefs;
  private long[] clearedRefs;
  private boolean alreadyHasAlarms;

}
