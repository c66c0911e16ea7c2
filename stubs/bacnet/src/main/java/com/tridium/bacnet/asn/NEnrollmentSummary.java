// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

/**
 * NEnrollmentSummary is one entry of a GetEnrollmentSummary acknowledgement: an object that
 * detects events, its event type and state, priority and notification class.
 */
public class NEnrollmentSummary
  extends Summary
{
  public BBacnetObjectIdentifier objectId;
  public int eventType;
  public int eventState;
  public long priority;
  /** -1: not given */
  public long notificationClass = -1;

  public void encode(AsnOutputStream out)
  {
    out.writeObjectIdentifier(objectId.getId());
    out.writeEnumerated(eventType);
    out.writeEnumerated(eventState);
    out.writeUnsigned(priority);
    if (notificationClass >= 0) out.writeUnsigned(notificationClass);
  }

  public static NEnrollmentSummary decode(AsnInputStream in)
  {
    NEnrollmentSummary s = new NEnrollmentSummary();
    s.objectId = BBacnetObjectIdentifier.fromId(in.readObjectIdentifier());
    s.eventType = in.readEnumerated();
    s.eventState = in.readEnumerated();
    s.priority = in.readUnsigned();
    if (in.available() > 0 && in.peekTag().number == AsnOutputStream.UNSIGNED && !in.peekTag().context) s.notificationClass = in.readUnsigned();
    return s;
  }

  protected Object[] fields()
  {
    return new Object[] { "objectId", objectId, "eventType", eventType, "eventState", eventState(eventState),
      "priority", priority, "notificationClass", notificationClass };
  }

  public static String fromJob(String job) { return lines(job); }
}
