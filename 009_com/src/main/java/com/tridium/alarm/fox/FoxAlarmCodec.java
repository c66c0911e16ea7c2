/*
 * Converts a BAlarmRecord to and from a FoxMessage as fourteen named fields. Times travel as
 * millisecond values, flags, class, priority and user as plain values, and the uuid, states,
 * source ords, alarm data and transition as their encoded strings. decodeAlarm reads back exactly
 * the keys encodeAlarm writes, so any field added, renamed or dropped on one side must change on
 * the other. Decoding first parses the string forms against prototype values; if any step throws,
 * it refills the whole record through DecoderFactory on the same keys.
 */
package com.tridium.alarm.fox;

import com.tridium.fox.encoding.DecoderFactory;
import com.tridium.fox.message.FoxMessage;

import javax.baja.alarm.BAckState;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BSourceState;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.util.BUuid;

/**
 * Marshalls alarms in and out of a Fox message.
 */
public class FoxAlarmCodec
{
  /**
   * Marshall an alarm record into a new message
   * @param alarmRec AlarmRecord to marshall
   * @return FoxMessage holding the marshalled alarm record
   */
  public static FoxMessage encodeAlarm(BAlarmRecord alarmRec)
    throws Exception
  {
    FoxMessage msg = new FoxMessage();
    // decodeAlarm rebuilds each time from this millisecond value with BAbsTime.make.
    msg.add("timestamp", alarmRec.getTimestamp().getMillis());
    msg.add("uuid", alarmRec.getUuid().encodeToString());
    msg.add("sourceState", alarmRec.getSourceState().encodeToString());
    msg.add("ackState", alarmRec.getAckState().encodeToString());
    msg.add("ackRequired", alarmRec.getAckRequired());
    // The source is a BOrdList, so all of its ords travel together as one encoded string.
    msg.add("source", alarmRec.getSource().encodeToString());
    msg.add("alarmClass", alarmRec.getAlarmClass());
    msg.add("priority", alarmRec.getPriority());
    msg.add("normalTime", alarmRec.getNormalTime().getMillis());
    msg.add("ackTime", alarmRec.getAckTime().getMillis());
    msg.add("user", alarmRec.getUser());
    msg.add("alarmData", alarmRec.getAlarmData().encodeToString());
    msg.add("alarmTransition", alarmRec.getAlarmTransition().encodeToString());
    msg.add("lastUpdate", alarmRec.getLastUpdate().getMillis());
    return msg;
  }

  /**
   * Demarshall an alarm record from the message.
   * @param msg Message to read the marshalled alarm record from
   */
  public static BAlarmRecord decodeAlarm(FoxMessage msg)
    throws Exception
  {
    // Only one record object is used. If the fallback runs, it sets every field again, so no value
    // from the failed first attempt survives.
    BAlarmRecord result = new BAlarmRecord();
    try
    {
      result.setTimestamp(BAbsTime.make(msg.getTime("timestamp")));
      // The default or constant instance serves only as a prototype of the right type; the value
      // itself comes from the message string.
      result.setUuid((BUuid)BUuid.DEFAULT.decodeFromString(msg.getString("uuid")));
      result.setSourceState((BSourceState)BSourceState.normal.decodeFromString(msg.getString("sourceState")));
      result.setAckState((BAckState)BAckState.acked.decodeFromString(msg.getString("ackState")));
      result.setAckRequired(msg.getBoolean("ackRequired"));
      result.setSource((BOrdList)BOrdList.DEFAULT.decodeFromString(msg.getString("source")));
      result.setAlarmClass(msg.getString("alarmClass"));
      result.setPriority(msg.getInt("priority"));
      result.setNormalTime(BAbsTime.make(msg.getTime("normalTime")));
      result.setAckTime(BAbsTime.make(msg.getTime("ackTime")));
      result.setUser(msg.getString("user"));
      result.setAlarmData((BFacets)BFacets.DEFAULT.decodeFromString(msg.getString("alarmData")));
      // The transition is parsed with BSourceState as its prototype, so it must hold a source
      // state value.
      result.setAlarmTransition((BSourceState)BSourceState.normal.decodeFromString(msg.getString("alarmTransition")));
      result.setLastUpdate(BAbsTime.make(msg.getTime("lastUpdate")));
    }
    catch (Exception e)
    {
      // In the fallback, the object fields go through DecoderFactory.decode with a null default,
      // while times, flags, class, priority and user are read exactly as above. Nothing catches an
      // exception raised here, so it leaves decodeAlarm.
      result.setTimestamp(BAbsTime.make(msg.getTime("timestamp")));
      result.setUuid((BUuid)DecoderFactory.decode(msg,"uuid",null));
      result.setSourceState((BSourceState)DecoderFactory.decode(msg,"sourceState",null));
      result.setAckState((BAckState)DecoderFactory.decode(msg, "ackState", null));
      result.setAckRequired(msg.getBoolean("ackRequired"));
      result.setSource((BOrdList)DecoderFactory.decode(msg, "source", null));
      result.setAlarmClass(msg.getString("alarmClass"));
      result.setPriority(msg.getInt("priority"));
      result.setNormalTime(BAbsTime.make(msg.getTime("normalTime")));
      result.setAckTime(BAbsTime.make(msg.getTime("ackTime")));
      result.setUser(msg.getString("user"));
      result.setAlarmData((BFacets)DecoderFactory.decode(msg, "alarmData", null));
      result.setAlarmTransition((BSourceState)DecoderFactory.decode(msg,"alarmTransition",null));
      result.setLastUpdate(BAbsTime.make(msg.getTime("lastUpdate")));
    }
    return result;
  }


}
