/*
 * Represents an HVAC unit's night setback as a child named "nightSetback". parseElem creates or
 * updates it from XML with the enabled flag, offset and schedule count, plus one
 * BAk255ScheduleEntry per indexed schedule. The setOffsetValue action goes through the network's
 * postAsync, and doSetOffsetValue writes the offset to the device and then polls the pollable
 * parent to read the result back. Facets for the offset are borrowed from the enclosing HVAC
 * unit's current value.
 */
package com.tridium.ak255.components;

import com.tridium.ak255.BAk255Device;
import com.tridium.ak255.BAk255Network;
import com.tridium.ak255.comm.req.BAk255WriteHvacOffsetRequest;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;

import javax.baja.status.BStatusNumeric;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;
import javax.baja.xml.XElem;

/**
 * Ak255 HvacNightSetback component under an AK255 HVAC unit.
 *
 * Used to override the setback offset.
 */
public class BAk255HvacNightSetback
  extends BStatusComponent
{
  ////////////////////////////////////////////////////////////////
  // Property
  ////////////////////////////////////////////////////////////////
  public boolean getSetbackEnabled() { return getBoolean(setbackEnabled); }
  public void setSetbackEnabled(boolean v) { setBoolean(setbackEnabled, v, null); }
  /** Slot for the <code>setbackEnabled</code> property. */
  public static final Property setbackEnabled = newProperty(Flags.READONLY, false, null);

  public BStatusNumeric getOffset() { return (BStatusNumeric)get(offset); }
  public void setOffset(BStatusNumeric v) { set(offset, v, null); }
  /** Slot for the <code>offset</code> property. */
  public static final Property offset = newProperty(Flags.READONLY, new BStatusNumeric(), null);

  public int getNumSchedules() { return getInt(numSchedules); }
  public void setNumSchedules(int v) { setInt(numSchedules, v, null); }
  /** Slot for the <code>numSchedules</code> property. */
  public static final Property numSchedules = newProperty(Flags.READONLY, 0, null);

  public void setOffsetValue(BFloat offset) { invoke(setOffsetValue, offset, null); }
  public static final Action setOffsetValue = newAction(Flags.ASYNC, BFloat.make(0f), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAk255HvacNightSetback.class);

  @Override
  public BFacets getSlotFacets(Slot slot) {
    if (slot.equals(offset) || slot.equals(setOffsetValue)) {
      // The offset and its action use the facets of the nearest HVAC unit ancestor's currentValue,
      // so units and precision match that value. Without such an ancestor, the default facets
      // apply.
      BAk255HvacUnit hvac = (BAk255HvacUnit) getParent(BAk255HvacUnit.TYPE);
      if (hvac != null) {
        return hvac.getSlotFacets(BAk255HvacUnit.currentValue);
      }
    }
    return super.getSlotFacets(slot);
  }

  /**
   * Return the current offset value.
   */
  public BValue getActionParameterDefault(Action action) {
    if (action.equals(setOffsetValue)) {
      // The dialog default is the current offset as a float; if parsing stored NaN, the default is
      // NaN.
      return BFloat.make((float)getOffset().getValue());
    }
    return super.getActionParameterDefault(action);
  }

  @Override
  public IFuture post(Action action, BValue value, Context cx) {
    // Only setOffsetValue is routed through postAsync, and only when a device and its network
    // exist.
    if (action.equals(setOffsetValue)) {
      BAk255Device device = getDevice();
      if (device != null) {
        BAk255Network network = (BAk255Network)device.getNetwork();
        if (network != null) {
          return network.postAsync(new Invocation(this, action, value, cx));
        }
      }
    }
    return super.post(action, value, cx);
  }

  public void doSetOffsetValue(BFloat offset) {
    BAk255Device device = getDevice();
    if (device != null) {
      BAk255Network network = (BAk255Network)device.getNetwork();
      if (network != null) {
        // Sends the float in a write-offset request and blocks until it completes. The poll below
        // runs whenever a device exists, even if no network was found.
        BAk255WriteHvacOffsetRequest req = new BAk255WriteHvacOffsetRequest(device, this, offset.getFloat());
        DdfRequestUtil.communicateSync(device.getDdfCommunicator(), req);
      }
      BStatusPollableComponent poll = getPollableParent();
      if (poll != null) {
        poll.doPoll();
      }
    }
  }

  public static void parseElem(BComponent hvacUnit, XElem elem) {
    String name = "nightSetback";
    BAk255HvacNightSetback setback = (BAk255HvacNightSetback)hvacUnit.get(name);
    if (setback == null) {
      setback = (BAk255HvacNightSetback)hvacUnit.get(hvacUnit.add(name, new BAk255HvacNightSetback()));
    }
    // Only the exact text "Yes" enables setback. A missing attribute reads as "No", and "yes" also
    // gives false.
    setback.setSetbackEnabled(elem.get("value", "No").equals("Yes"));
    // A missing offset is stored as NaN rather than 0, so it cannot be mistaken for a real zero
    // offset.
    setback.getOffset().setValue(elem.getd("offset", Double.NaN));
    setback.setNumSchedules(elem.geti("num_scheds", 0));

    XElem[] schedules = elem.elems();
    for (int i = 0; i < schedules.length; i++) {
      if (schedules[i].name().equals("schedule")) {
        int index = schedules[i].geti("index", -1);
        // Schedules with a missing or negative index are skipped. Index 2, for example, maps to
        // the child "schedule2", which is reused on later parses. num_scheds is stored as given
        // and not compared with this count.
        if (index >= 0) {
          name = new StringBuffer().append("schedule").append(index).toString();
          BAk255ScheduleEntry schedule = (BAk255ScheduleEntry) setback.get(name);
          if (schedule == null) {
            schedule = (BAk255ScheduleEntry) setback.get(setback.add(name, new BAk255ScheduleEntry()));
          }
          schedule.parseSetbackSchedule(schedules[i]);
        }
      }
    }
  }

  static Class classOf(String classname, boolean isArrayWrapper){
    try{
      Class clazz=Class.forName(classname);
      if(isArrayWrapper)
        return clazz;
      else
        return clazz.getComponentType();
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
