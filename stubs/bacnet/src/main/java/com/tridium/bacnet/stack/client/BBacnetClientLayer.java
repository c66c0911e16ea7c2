// Stands in for a part this project does not ship (com.tridium.bacnet.stack.client).
package com.tridium.bacnet.stack.client;

import com.tridium.bacnet.asn.AsnInputStream;
import com.tridium.bacnet.asn.AsnOutputStream;
import com.tridium.bacnet.asn.NAlarmSummary;
import com.tridium.bacnet.asn.NEnrollmentSummary;
import com.tridium.bacnet.asn.NEventSummary;
import com.tridium.bacnet.stack.BBacnetStack;
import com.tridium.bacnet.stack.BacnetException;

import java.util.Vector;

import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetRecipientProcess;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetClientLayer sends the confirmed requests of the network to other devices and reads
 * their acknowledgements (ASHRAE 135: ReadProperty, GetAlarmSummary, GetEnrollmentSummary,
 * GetEventInformation).
 */
public class BBacnetClientLayer
  extends BComponent
{
  public static final int GET_ALARM_SUMMARY = 3, GET_ENROLLMENT_SUMMARY = 4, READ_PROPERTY = 12, GET_EVENT_INFORMATION = 29;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetClientLayer.class);

  /**
   * The value of the property of the object (see AsnInputStream.readAny; several values of a
   * list: Object[]).
   */
  public Object readProperty(BBacnetAddress device, BBacnetObjectIdentifier object, int propertyId)
    throws BacnetException
  {
    AsnOutputStream out = new AsnOutputStream();
    out.writeContextObjectIdentifier(0, object.getId());
    out.writeContextEnumerated(1, propertyId);
    AsnInputStream in = new AsnInputStream(stack().sendConfirmed(device, READ_PROPERTY, out.toByteArray()));
    in.readContextObjectIdentifier(0);
    in.readContextEnumerated(1);
    if (in.is(2)) in.readContextUnsigned(2);
    in.readOpeningTag(3);
    Vector<Object> values = new Vector<Object>();
    while (!in.isClosing(3)) values.add(in.readAny());
    in.readClosingTag(3);
    return values.size() == 1 ? values.get(0) : values.toArray();
  }

  /** The event summaries of the device, all of them (more are asked for while it has more). */
  public Vector getEventInformation(BBacnetAddress device, BBacnetObjectIdentifier lastReceived)
    throws BacnetException
  {
    Vector<NEventSummary> all = new Vector<NEventSummary>();
    while (true)
    {
      AsnOutputStream out = new AsnOutputStream();
      if (lastReceived != null) out.writeContextObjectIdentifier(0, lastReceived.getId());
      AsnInputStream in = new AsnInputStream(stack().sendConfirmed(device, GET_EVENT_INFORMATION, out.toByteArray()));
      in.readOpeningTag(0);
      while (!in.isClosing(0)) all.add(NEventSummary.decode(in));
      in.readClosingTag(0);
      if (!in.readContextBoolean(1) || all.isEmpty()) return all;
      lastReceived = all.lastElement().objectId;
    }
  }

  /** The alarm summaries of the device. */
  public Vector getAlarmSummary(BBacnetAddress device)
    throws BacnetException
  {
    AsnInputStream in = new AsnInputStream(stack().sendConfirmed(device, GET_ALARM_SUMMARY, new byte[0]));
    Vector<NAlarmSummary> all = new Vector<NAlarmSummary>();
    while (in.available() > 0) all.add(NAlarmSummary.decode(in));
    return all;
  }

  /**
   * The enrollment summaries of the device that pass the filters: acknowledgment (0 all,
   * 1 acked, 2 not acked), enrollment (null: any), event state (3: all), event type (null:
   * any), priority {min, max}, notification class (-1: any).
   */
  public Vector getEnrollmentSummary(BBacnetAddress device, int acknowledgmentFilter, BBacnetRecipientProcess enrollmentFilter,
                                     int eventStateFilter, BEnum eventTypeFilter, int[] priorityFilter, long notificationClassFilter)
    throws BacnetException
  {
    AsnOutputStream out = new AsnOutputStream();
    out.writeContextEnumerated(0, acknowledgmentFilter);
    if (enrollmentFilter != null)
    {
      out.writeOpeningTag(1);
      out.writeOpeningTag(0);
      out.writeContextObjectIdentifier(0, enrollmentFilter.getDevice().getId());
      out.writeClosingTag(0);
      out.writeContextUnsigned(1, enrollmentFilter.getProcessIdentifier());
      out.writeClosingTag(1);
    }
    out.writeContextEnumerated(2, eventStateFilter);
    if (eventTypeFilter != null) out.writeContextEnumerated(3, eventTypeFilter.getOrdinal());
    out.writeOpeningTag(4);
    out.writeContextUnsigned(0, priorityFilter[0]);
    out.writeContextUnsigned(1, priorityFilter[1]);
    out.writeClosingTag(4);
    if (notificationClassFilter >= 0) out.writeContextUnsigned(5, notificationClassFilter);
    AsnInputStream in = new AsnInputStream(stack().sendConfirmed(device, GET_ENROLLMENT_SUMMARY, out.toByteArray()));
    Vector<NEnrollmentSummary> all = new Vector<NEnrollmentSummary>();
    while (in.available() > 0) all.add(NEnrollmentSummary.decode(in));
    return all;
  }

  private BBacnetStack stack() { return (BBacnetStack)getParent(); }
}
