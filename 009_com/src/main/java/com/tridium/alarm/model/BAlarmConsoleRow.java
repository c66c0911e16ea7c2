/*
 * Summarizes every open alarm from one source: update keeps a copy of each routed record by uuid,
 * moves the acked, ack-pending and unacked counts to match the record's change, and drops records
 * that are normal or alert and either acknowledged or needing no ack. After each update the alarm
 * property holds the newest open record by timestamp, and ackState holds the count text built with
 * the row's context. isEmpty tells the model when no open alarm is left. The map and the counts
 * are plain fields, not properties.
 */
package com.tridium.alarm.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A BAlarmConsoleRow keeps track of all open alarms from a
 * given alarm source and summarizes them for display in the
 * alarm console.
 */
public final class BAlarmConsoleRow extends BStruct
{
////////////////////////////////////////////////////////////////
// Struct
////////////////////////////////////////////////////////////////

  public final static Property alarm = newProperty(257, new BAlarmRecord(), null);
  public final static Property ackState = newProperty(257, "", null);
  
  public final BAlarmRecord getAlarm() { return (BAlarmRecord)get(alarm); }
  public final void setAlarm(BAlarmRecord v) { set(alarm, v, null); }

  public final String getAckState() { return getString(ackState); }
  public final void setAckState(String v) { setString(ackState, v, null); }

  public final Type getType() { return TYPE; }
  public final static Type TYPE = Sys.loadType(BAlarmConsoleRow.class);

  public final String toString(Context cx)
  {
    StringBuffer buf = new StringBuffer();
    buf.append(getAlarm().getTimestamp().toString());
    buf.append(" ");
    buf.append(getAckStateStr());
    return buf.toString();
  }

  final void update(BAlarmRecord routedRecord)
  {
    // The previous copy for this uuid, or null when the record is new to the row; the count
    // changes below compare against it.
    BAlarmRecord currRecord = (BAlarmRecord)openAlarms.get(routedRecord.getUuid());

    // add alarm to list of open alarms
    BAlarmRecord newRecord = (BAlarmRecord)routedRecord.newCopy(true);
    openAlarms.put(newRecord.getUuid(),newRecord);

    // update ack counts
    if (currRecord != null)
    {
      // Each branch moves one unit from the old state's count to the new one; for example, unacked
      // to ackPending turns unacked 1 and pending 0 into 0 and 1. An unchanged state matches no
      // branch and leaves the counts alone.
      if (!currRecord.isAcknowledged() && !currRecord.isAckPending() && newRecord.isAckPending())
      {
        ackPendingCount += 1;
        unackedCount -= 1;
      }
      else if (currRecord.isAckPending() && newRecord.isAcknowledged())
      {
        ackPendingCount -= 1;
        ackedCount += 1;      
      }
      else if (currRecord.isAckPending() && !newRecord.isAcknowledged() && !newRecord.isAckPending())
      {
        ackPendingCount -= 1;
        unackedCount += 1;
      }
      else if (currRecord.isAcknowledged() && !newRecord.isAcknowledged() && !newRecord.isAckPending())
      {
        unackedCount += 1;
        ackedCount -= 1;
      }
      else if (currRecord.isAcknowledged() && newRecord.isAckPending())
      {
        ackPendingCount += 1;
        ackedCount -= 1;
      }
      else if (newRecord.isAcknowledged() && !currRecord.isAcknowledged() && !currRecord.isAckPending())
      {
        ackedCount += 1;
        unackedCount -= 1;
      }      
    }
    else if (newRecord.isAcknowledged())
      ackedCount += 1;
    else if (newRecord.isAckPending())
      ackPendingCount += 1;
    else
      unackedCount += 1;
    
    // Closed records leave the row. Example: an unacked record comes back normal and acked; the
    // branch above makes acked +1 and unacked −1, then this removal makes acked −1, so the net
    // effect is one fewer unacked.
    if ( (newRecord.getSourceState() == BSourceState.normal || newRecord.getSourceState() == BSourceState.alert) && (newRecord.isAcknowledged() || !newRecord.getAckRequired()))
    {
      if (openAlarms.get(newRecord.getUuid()) == null)
        return;

      openAlarms.remove(newRecord.getUuid());
      if (newRecord.isAcknowledged())
        ackedCount -= 1;
      else if (newRecord.getAckState() == BAckState.ackPending)
        ackPendingCount -= 1;
      else
        unackedCount -= 1;
    }
    // The summary is refreshed even after a removal, so ackState shows the lowered counts.
    updateAlarmInfo();
  }

  final boolean isEmpty()
  {
    if (openAlarms.size() == 0)
      return true;
      
    return false;
  }

////////////////////////////////////////////////////////////////
// BAlarmConsoleRow
////////////////////////////////////////////////////////////////
  /**
   * Update the row properties with the latest open alarm
   * and the current ack counts.
   */
  private final void updateAlarmInfo()
  {
    // find alarm with the latest timestamp
    BAlarmRecord latest = null;
    String desc = null;
    
    // On equal timestamps the first record seen wins, and HashMap iteration order is not defined;
    // with no records left, the alarm property keeps its last value.
    Iterator i = openAlarms.keySet().iterator();
    while(i.hasNext())
    {
      BAlarmRecord curr = (BAlarmRecord)openAlarms.get(i.next());
      if (latest == null)
        latest = curr;
      else
      if (curr.getTimestamp().isAfter(latest.getTimestamp()))
        latest = curr;    
    }
    
    if (latest != null)
      setAlarm(latest);
      
    setAckState(getAckStateStr());
  }
  
  private final String getAckStateStr()
  {
    StringBuffer ackStateBuf = new StringBuffer();
    // Example: "2 <acked> / 1 <unacked> / 3 <ackPending>", with state names from display tags in
    // the row's context; the ack-pending part appears only when its count is above zero.
    ackStateBuf.append(ackedCount).append(" ").append(BAckState.acked.getDisplayTag(cx)).append(" / ");
    ackStateBuf.append(unackedCount).append(" ").append(BAckState.unacked.getDisplayTag(cx));

    if (ackPendingCount > 0)  // don't display ackPending if none exist
      ackStateBuf.append(" / ").append(ackPendingCount).append(" ").append(BAckState.ackPending.getDisplayTag(cx));

    return ackStateBuf.toString();
  }
  
  /**
   * With this constructor cx stays null, and that null is what the display-tag lookups receive.
   */
  public BAlarmConsoleRow()
  { 
    openAlarms = new HashMap();
    ackedCount = 0;
    ackPendingCount = 0;
    unackedCount = 0;
  }

  /**
   * The model passes its routing context, so the count text is localized for that user.
   */
  public BAlarmConsoleRow(Context cx)
  { 
    openAlarms = new HashMap();
    ackedCount = 0;
    ackPendingCount = 0;
    unackedCount = 0;
    this.cx = cx;
  }

////////////////////////////////////////////////////////////////
// Private Fields
////////////////////////////////////////////////////////////////

  /**
   * openAlarms maps uuid to each alarm from the
   * alarm source which is open and not yet cleared.
   */
  private Map openAlarms;
  /**
   * Context for display tags; it is a plain field, set only by the second constructor.
   */
  private Context cx;
  private int ackedCount;
  private int ackPendingCount;
  private int unackedCount;

}
