package com.tridium.ak255;

import com.tridium.ak255.comm.BAk255Communicator;
import com.tridium.ak255.comm.req.BAk255ReadDateTimeRequest;
import com.tridium.ak255.components.BAk255Devices;
import com.tridium.ak255.components.BAk255HvacUnits;
import com.tridium.ak255.components.BAk255LightingZones;
import com.tridium.ak255.components.BAk255Meters;
import com.tridium.ak255.components.BAk255Schedules;
import com.tridium.ak255.components.BAk255StoreHolidays;
import com.tridium.ak255.components.BAk255StoreHours;
import com.tridium.ak255.components.BStatusComponent;
import com.tridium.ak255.identify.BAk255DeviceId;
import com.tridium.ddf.IDdfFacetConst;
import com.tridium.ddf.comm.req.util.DdfRequestUtil;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfHttp.BDdfHttpDevice;

import javax.baja.driver.loadable.BDownloadParameters;
import javax.baja.driver.loadable.BUploadParameters;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * HTTP device with fixed child containers for store data, schedules, HVAC, meters, lighting,
 * sub-devices, alarms and points. Its status is pushed down into the status components that are
 * its direct children.
 */
public class BAk255Device extends BDdfHttpDevice
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "upload"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>upload</code> action.
   */
  public static final Action upload = newAction(Flags.HIDDEN|Flags.ASYNC, new BUploadParameters(), null);

////////////////////////////////////////////////////////////////
// Action "download"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>download</code> action.
   */
  public static final Action download = newAction(Flags.HIDDEN|Flags.ASYNC, new BDownloadParameters(), null);

////////////////////////////////////////////////////////////////
// Property "deviceTime"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>deviceTime</code> property.
   * @see com.tridium.ak255.BAk255Device#getDeviceTime
   * @see com.tridium.ak255.BAk255Device#setDeviceTime
   */
  public static final Property deviceTime = newProperty(Flags.READONLY|Flags.TRANSIENT, BAbsTime.NULL, null);

  /**
   * Get the <code>deviceTime</code> property.
   * @see com.tridium.ak255.BAk255Device#deviceTime
   */
  public BAbsTime getDeviceTime() { return (BAbsTime)get(deviceTime); }

  /**
   * Set the <code>deviceTime</code> property.
   * @see com.tridium.ak255.BAk255Device#deviceTime
   */
  public void setDeviceTime(BAbsTime v) { set(deviceTime, v, null); }

////////////////////////////////////////////////////////////////
// Property "timeZoneOffset"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>timeZoneOffset</code> property.
   * @see com.tridium.ak255.BAk255Device#getTimeZoneOffset
   * @see com.tridium.ak255.BAk255Device#setTimeZoneOffset
   */
  public static final Property timeZoneOffset = newProperty(Flags.READONLY, 0, BFacets.makeInt(BUnit.getUnit("minute")));

  /**
   * Get the <code>timeZoneOffset</code> property.
   * @see com.tridium.ak255.BAk255Device#timeZoneOffset
   */
  public int getTimeZoneOffset() { return getInt(timeZoneOffset); }

  /**
   * Set the <code>timeZoneOffset</code> property.
   * @see com.tridium.ak255.BAk255Device#timeZoneOffset
   */
  public void setTimeZoneOffset(int v) { setInt(timeZoneOffset, v, null); }

////////////////////////////////////////////////////////////////
// Property "isDaylightSavings"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>isDaylightSavings</code> property.
   * @see com.tridium.ak255.BAk255Device#getIsDaylightSavings
   * @see com.tridium.ak255.BAk255Device#setIsDaylightSavings
   */
  public static final Property isDaylightSavings = newProperty(Flags.READONLY, false, null);

  /**
   * Get the <code>isDaylightSavings</code> property.
   * @see com.tridium.ak255.BAk255Device#isDaylightSavings
   */
  public boolean getIsDaylightSavings() { return getBoolean(isDaylightSavings); }

  /**
   * Set the <code>isDaylightSavings</code> property.
   * @see com.tridium.ak255.BAk255Device#isDaylightSavings
   */
  public void setIsDaylightSavings(boolean v) { setBoolean(isDaylightSavings, v, null); }

////////////////////////////////////////////////////////////////
// Property "writeAuthorizatonCode"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>writeAuthorizatonCode</code> property.
   * @see com.tridium.ak255.BAk255Device#getWriteAuthorizatonCode
   * @see com.tridium.ak255.BAk255Device#setWriteAuthorizatonCode
   */
  public static final Property writeAuthorizatonCode = newProperty(0, BPassword.make(""), null);

  /**
   * Get the <code>writeAuthorizatonCode</code> property.
   * @see com.tridium.ak255.BAk255Device#writeAuthorizatonCode
   */
  public BPassword getWriteAuthorizatonCode() { return (BPassword)get(writeAuthorizatonCode); }

  /**
   * Set the <code>writeAuthorizatonCode</code> property.
   * @see com.tridium.ak255.BAk255Device#writeAuthorizatonCode
   */
  public void setWriteAuthorizatonCode(BPassword v) { set(writeAuthorizatonCode, v, null); }

////////////////////////////////////////////////////////////////
// Property "writeAccountCode"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>writeAccountCode</code> property.
   * @see com.tridium.ak255.BAk255Device#getWriteAccountCode
   * @see com.tridium.ak255.BAk255Device#setWriteAccountCode
   */
  public static final Property writeAccountCode = newProperty(0, BPassword.make(""), null);

  /**
   * Get the <code>writeAccountCode</code> property.
   * @see com.tridium.ak255.BAk255Device#writeAccountCode
   */
  public BPassword getWriteAccountCode() { return (BPassword)get(writeAccountCode); }

  /**
   * Set the <code>writeAccountCode</code> property.
   * @see com.tridium.ak255.BAk255Device#writeAccountCode
   */
  public void setWriteAccountCode(BPassword v) { set(writeAccountCode, v, null); }

////////////////////////////////////////////////////////////////
// Property "communicator"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>communicator</code> property.
   * @see com.tridium.ak255.BAk255Device#getCommunicator
   * @see com.tridium.ak255.BAk255Device#setCommunicator
   */
  public static final Property communicator = newProperty(0, new BAk255Communicator(), IDdfFacetConst.MGR_INCLUDE);

  /**
   * Get the <code>communicator</code> property.
   * @see com.tridium.ak255.BAk255Device#communicator
   */
  public BValue getCommunicator() { return get(communicator); }

  /**
   * Set the <code>communicator</code> property.
   * @see com.tridium.ak255.BAk255Device#communicator
   */
  public void setCommunicator(BValue v) { set(communicator, v, null); }

////////////////////////////////////////////////////////////////
// Property "deviceId"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>deviceId</code> property.
   * @see com.tridium.ak255.BAk255Device#getDeviceId
   * @see com.tridium.ak255.BAk255Device#setDeviceId
   */
  public static final Property deviceId = newProperty(0, new BAk255DeviceId(), IDdfFacetConst.MGR_INCLUDE);

  /**
   * Get the <code>deviceId</code> property.
   * @see com.tridium.ak255.BAk255Device#deviceId
   */
  public BDdfIdParams getDeviceId() { return (BDdfIdParams)get(deviceId); }

  /**
   * Set the <code>deviceId</code> property.
   * @see com.tridium.ak255.BAk255Device#deviceId
   */
  public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }

////////////////////////////////////////////////////////////////
// Property "storeHours"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>storeHours</code> property.
   * @see com.tridium.ak255.BAk255Device#getStoreHours
   * @see com.tridium.ak255.BAk255Device#setStoreHours
   */
  public static final Property storeHours = newProperty(0, new BAk255StoreHours(), null);

  /**
   * Get the <code>storeHours</code> property.
   * @see com.tridium.ak255.BAk255Device#storeHours
   */
  public BAk255StoreHours getStoreHours() { return (BAk255StoreHours)get(storeHours); }

  /**
   * Set the <code>storeHours</code> property.
   * @see com.tridium.ak255.BAk255Device#storeHours
   */
  public void setStoreHours(BAk255StoreHours v) { set(storeHours, v, null); }

////////////////////////////////////////////////////////////////
// Property "storeHolidays"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>storeHolidays</code> property.
   * @see com.tridium.ak255.BAk255Device#getStoreHolidays
   * @see com.tridium.ak255.BAk255Device#setStoreHolidays
   */
  public static final Property storeHolidays = newProperty(0, new BAk255StoreHolidays(), null);

  /**
   * Get the <code>storeHolidays</code> property.
   * @see com.tridium.ak255.BAk255Device#storeHolidays
   */
  public BAk255StoreHolidays getStoreHolidays() { return (BAk255StoreHolidays)get(storeHolidays); }

  /**
   * Set the <code>storeHolidays</code> property.
   * @see com.tridium.ak255.BAk255Device#storeHolidays
   */
  public void setStoreHolidays(BAk255StoreHolidays v) { set(storeHolidays, v, null); }

////////////////////////////////////////////////////////////////
// Property "schedules"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>schedules</code> property.
   * @see com.tridium.ak255.BAk255Device#getSchedules
   * @see com.tridium.ak255.BAk255Device#setSchedules
   */
  public static final Property schedules = newProperty(0, new BAk255Schedules(), null);

  /**
   * Get the <code>schedules</code> property.
   * @see com.tridium.ak255.BAk255Device#schedules
   */
  public BAk255Schedules getSchedules() { return (BAk255Schedules)get(schedules); }

  /**
   * Set the <code>schedules</code> property.
   * @see com.tridium.ak255.BAk255Device#schedules
   */
  public void setSchedules(BAk255Schedules v) { set(schedules, v, null); }

////////////////////////////////////////////////////////////////
// Property "hvacUnits"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>hvacUnits</code> property.
   * @see com.tridium.ak255.BAk255Device#getHvacUnits
   * @see com.tridium.ak255.BAk255Device#setHvacUnits
   */
  public static final Property hvacUnits = newProperty(0, new BAk255HvacUnits(), null);

  /**
   * Get the <code>hvacUnits</code> property.
   * @see com.tridium.ak255.BAk255Device#hvacUnits
   */
  public BAk255HvacUnits getHvacUnits() { return (BAk255HvacUnits)get(hvacUnits); }

  /**
   * Set the <code>hvacUnits</code> property.
   * @see com.tridium.ak255.BAk255Device#hvacUnits
   */
  public void setHvacUnits(BAk255HvacUnits v) { set(hvacUnits, v, null); }

////////////////////////////////////////////////////////////////
// Property "meters"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>meters</code> property.
   * @see com.tridium.ak255.BAk255Device#getMeters
   * @see com.tridium.ak255.BAk255Device#setMeters
   */
  public static final Property meters = newProperty(0, new BAk255Meters(), null);

  /**
   * Get the <code>meters</code> property.
   * @see com.tridium.ak255.BAk255Device#meters
   */
  public BAk255Meters getMeters() { return (BAk255Meters)get(meters); }

  /**
   * Set the <code>meters</code> property.
   * @see com.tridium.ak255.BAk255Device#meters
   */
  public void setMeters(BAk255Meters v) { set(meters, v, null); }

////////////////////////////////////////////////////////////////
// Property "lightingZones"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>lightingZones</code> property.
   * @see com.tridium.ak255.BAk255Device#getLightingZones
   * @see com.tridium.ak255.BAk255Device#setLightingZones
   */
  public static final Property lightingZones = newProperty(0, new BAk255LightingZones(), null);

  /**
   * Get the <code>lightingZones</code> property.
   * @see com.tridium.ak255.BAk255Device#lightingZones
   */
  public BAk255LightingZones getLightingZones() { return (BAk255LightingZones)get(lightingZones); }

  /**
   * Set the <code>lightingZones</code> property.
   * @see com.tridium.ak255.BAk255Device#lightingZones
   */
  public void setLightingZones(BAk255LightingZones v) { set(lightingZones, v, null); }

////////////////////////////////////////////////////////////////
// Property "devices"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>devices</code> property.
   * @see com.tridium.ak255.BAk255Device#getDevices
   * @see com.tridium.ak255.BAk255Device#setDevices
   */
  public static final Property devices = newProperty(0, new BAk255Devices(), null);

  /**
   * Get the <code>devices</code> property.
   * @see com.tridium.ak255.BAk255Device#devices
   */
  public BAk255Devices getDevices() { return (BAk255Devices)get(devices); }

  /**
   * Set the <code>devices</code> property.
   * @see com.tridium.ak255.BAk255Device#devices
   */
  public void setDevices(BAk255Devices v) { set(devices, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarms"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>alarms</code> property.
   * @see com.tridium.ak255.BAk255Device#getAlarms
   * @see com.tridium.ak255.BAk255Device#setAlarms
   */
  public static final Property alarms = newProperty(0, new BAk255AlarmDeviceExt(), null);

  /**
   * Get the <code>alarms</code> property.
   * @see com.tridium.ak255.BAk255Device#alarms
   */
  public BAk255AlarmDeviceExt getAlarms() { return (BAk255AlarmDeviceExt)get(alarms); }

  /**
   * Set the <code>alarms</code> property.
   * @see com.tridium.ak255.BAk255Device#alarms
   */
  public void setAlarms(BAk255AlarmDeviceExt v) { set(alarms, v, null); }

////////////////////////////////////////////////////////////////
// Property "points"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>points</code> property.
   * @see com.tridium.ak255.BAk255Device#getPoints
   * @see com.tridium.ak255.BAk255Device#setPoints
   */
  public static final Property points = newProperty(0, new BAk255PointDeviceExt(), null);

  /**
   * Get the <code>points</code> property.
   * @see com.tridium.ak255.BAk255Device#points
   */
  public BAk255PointDeviceExt getPoints() { return (BAk255PointDeviceExt)get(points); }

  /**
   * Set the <code>points</code> property.
   * @see com.tridium.ak255.BAk255Device#points
   */
  public void setPoints(BAk255PointDeviceExt v) { set(points, v, null); }

////////////////////////////////////////////////////////////////
// Action "discover"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>discover</code> action.
   * @see com.tridium.ak255.BAk255Device#discover()
   */
  public static final Action discover = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>discover</code> action.
   * @see com.tridium.ak255.BAk255Device#discover
   */
  public void discover() { invoke(discover, null, null); }

////////////////////////////////////////////////////////////////
// Action "readDateTime"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the <code>readDateTime</code> action.
   * @see com.tridium.ak255.BAk255Device#readDateTime()
   */
  public static final Action readDateTime = newAction(Flags.ASYNC, null);

  /**
   * Invoke the <code>readDateTime</code> action.
   * @see com.tridium.ak255.BAk255Device#readDateTime
   */
  public void readDateTime() { invoke(readDateTime, null, null); }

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
  public static final Type TYPE = Sys.loadType(BAk255Device.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public Type getNetworkType()
  {
    return BAk255Network.TYPE;
  }

  /**
   * When the device status changes, only the low three status bits are copied into each direct
   * BStatusComponent child, merged with that child's own status. For example, bits 0x0B give a
   * severity of 0x03.
   */
  public void changed(Property property, Context cx)
  {
    if (property.equals(status))
    {
      // Loads BStatusComponent.class through its array-class name, matching classForName with flag
      // false.
      Class statusComponentClass = classForName("[Lcom.tridium.ak255.components.BStatusComponent;", false);
      BStatusComponent[] components = (BStatusComponent[])getChildren(statusComponentClass);
      for(int i=0; i < components.length; i++)
      {
        int severity = getStatus().getBits();
        severity &= 0x07;                                   // Only take first three bits
        components[i].setStatus(BStatus.make(components[i].getStatus(), severity));
      }
    }

    super.changed(property, cx);
  }

  /**
   * discover and readDateTime run asynchronously only while the device is running, not disabled
   * and not down; otherwise null is returned. The argument and context are dropped, which is
   * acceptable because neither action takes one.
   */
  public IFuture post(Action action, BValue argument, Context cx)
  {
    if (action.equals(discover) || action.equals(readDateTime))
    {
      if (isRunning() && !getStatus().isDisabled() && !getStatus().isDown())
      {
        return postAsync(new Invocation(this, action, null, null));
      }
      else return null;
    }
    else
      return super.post(action, argument, cx);
  }

  /**
   * A synchronous read whose reply is handled by the request type. It is skipped when no network
   * parent exists.
   */
  public void doReadDateTime()
  {
    BAk255ReadDateTimeRequest req = new BAk255ReadDateTimeRequest(this);
    BAk255Network network = (BAk255Network) this.getNetwork();
    if (network != null)
    {
      DdfRequestUtil.communicateSync(getDdfCommunicator(), req);
    }
  }

  /**
   * Reads every container in turn on the calling thread. An exception in one step stops the steps
   * after it.
   */
  public void doDiscover()
  {
    getStoreHours().doReadStoreHours();
    getStoreHolidays().doReadHolidays();
    getSchedules().doRead();
    getHvacUnits().doRead();
    getMeters().doPoll();
    getLightingZones().doRead();
    getDevices().doRead();
  }

  /**
   * Same helper as in the alarm extension: with flag false it returns the array's component type.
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


}
