// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

/**
 * NAlarmSummary is one entry of a GetAlarmSummary acknowledgement: an object in alarm, its
 * alarm state and acknowledged transitions.
 */
public class NAlarmSummary
  extends Summary
{
  public BBacnetObjectIdentifier objectId;
  public int alarmState;
  public boolean[] acknowledgedTransitions = new boolean[3];

  public void encode(AsnOutputStream out)
  {
    out.writeObjectIdentifier(objectId.getId());
    out.writeEnumerated(alarmState);
    out.writeBitString(acknowledgedTransitions);
  }

  public static NAlarmSummary decode(AsnInputStream in)
  {
    NAlarmSummary s = new NAlarmSummary();
    s.objectId = BBacnetObjectIdentifier.fromId(in.readObjectIdentifier());
    s.alarmState = in.readEnumerated();
    s.acknowledgedTransitions = in.readBitString();
    return s;
  }

  protected Object[] fields()
  {
    return new Object[] { "objectId", objectId, "alarmState", eventState(alarmState), "ackedTransitions", acknowledgedTransitions };
  }

  public static String fromJob(String job) { return lines(job); }
}
