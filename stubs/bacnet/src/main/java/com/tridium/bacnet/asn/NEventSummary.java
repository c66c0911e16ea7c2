// Stands in for a part this project does not ship (com.tridium.bacnet.asn).
package com.tridium.bacnet.asn;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;

/**
 * NEventSummary is one entry of a GetEventInformation acknowledgement: an object's event
 * state, acknowledged transitions, the time stamps of its last transitions (to offnormal, to
 * fault, to normal: each a sequence number, a time or a date and time), notify type, enabled
 * transitions and their priorities.
 */
public class NEventSummary
  extends Summary
{
  public BBacnetObjectIdentifier objectId;
  public int eventState;
  public boolean[] acknowledgedTransitions = new boolean[3];
  /** Long (sequence number), int[4] (time) or int[8] (date, time). */
  public Object[] eventTimeStamps = { Long.valueOf(0), Long.valueOf(0), Long.valueOf(0) };
  public int notifyType;
  public boolean[] eventEnable = new boolean[3];
  public long[] eventPriorities = new long[3];

  public void encode(AsnOutputStream out)
  {
    out.writeContextObjectIdentifier(0, objectId.getId());
    out.writeContextEnumerated(1, eventState);
    out.writeContextBitString(2, acknowledgedTransitions);
    out.writeOpeningTag(3);
    for (Object t : eventTimeStamps)
    {
      if (t instanceof Long) out.writeContextUnsigned(1, ((Long)t).longValue());
      else if (((int[])t).length == 4) { int[] h = (int[])t; out.writeContextTime(0, h[0], h[1], h[2], h[3]); }
      else
      {
        int[] d = (int[])t;
        out.writeOpeningTag(2);
        out.writeDate(d[0], d[1], d[2], d[3]);
        out.writeTime(d[4], d[5], d[6], d[7]);
        out.writeClosingTag(2);
      }
    }
    out.writeClosingTag(3);
    out.writeContextEnumerated(4, notifyType);
    out.writeContextBitString(5, eventEnable);
    out.writeOpeningTag(6);
    for (long p : eventPriorities) out.writeUnsigned(p);
    out.writeClosingTag(6);
  }

  public static NEventSummary decode(AsnInputStream in)
  {
    NEventSummary s = new NEventSummary();
    s.objectId = BBacnetObjectIdentifier.fromId(in.readContextObjectIdentifier(0));
    s.eventState = in.readContextEnumerated(1);
    s.acknowledgedTransitions = in.readContextBitString(2);
    in.readOpeningTag(3);
    for (int i = 0; i < 3; ++i)
    {
      if (in.is(0)) s.eventTimeStamps[i] = in.readContextTime(0);
      else if (in.is(1)) s.eventTimeStamps[i] = Long.valueOf(in.readContextUnsigned(1));
      else
      {
        in.readOpeningTag(2);
        int[] d = in.readDate(), t = in.readTime();
        s.eventTimeStamps[i] = new int[] { d[0], d[1], d[2], d[3], t[0], t[1], t[2], t[3] };
        in.readClosingTag(2);
      }
    }
    in.readClosingTag(3);
    s.notifyType = in.readContextEnumerated(4);
    s.eventEnable = in.readContextBitString(5);
    in.readOpeningTag(6);
    for (int i = 0; i < 3; ++i) s.eventPriorities[i] = in.readUnsigned();
    in.readClosingTag(6);
    return s;
  }

  protected Object[] fields()
  {
    Object[] stamps = new Object[3];
    for (int i = 0; i < 3; ++i) stamps[i] = stamp(eventTimeStamps[i]);
    return new Object[] { "objectId", objectId, "eventState", eventState(eventState), "ackedTransitions", acknowledgedTransitions,
      "timeStamps", stamps, "notifyType", notifyType == 0 ? "alarm" : notifyType == 1 ? "event" : "ackNotification",
      "eventEnable", eventEnable, "priorities", eventPriorities };
  }

  private static String stamp(Object t)
  {
    if (t instanceof Long) return "#" + t;
    int[] v = (int[])t;
    if (v.length == 4) return String.format("%02d:%02d:%02d", v[0], v[1], v[2]);
    return String.format("%04d-%02d-%02d %02d:%02d:%02d", v[0], v[1], v[2], v[4], v[5], v[6]);
  }

  /** The summary a job keeps, one field a line. */
  public static String fromJob(String job) { return lines(job); }
}
