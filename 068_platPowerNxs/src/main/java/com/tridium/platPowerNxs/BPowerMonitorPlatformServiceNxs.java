/*
 * Polls a USB-attached UPS and turns its status reply into boolean properties, raising or clearing
 * three platform alarms: UPS not found, primary power lost and battery test failed. Subclasses
 * supply device access through the abstract methods. doStationStarted loads libraries, binds each
 * alarm proxy to its support, runs one poll, then schedules primaryTimerExpired every second.
 * Losing primary power schedules a one-shot shutdownTimerExpired after shutdownDelay, which
 * reboots through the system platform service. Losing power while the battery is not ok reboots at
 * once. usbDeviceIndex caches the located device and is reset to -1 after a failed read, forcing a
 * rescan on the next poll.
 */
package com.tridium.platPowerNxs;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.platform.alarm.BIAlarmablePlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;

import java.io.IOException;
import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public abstract class BPowerMonitorPlatformServiceNxs extends BPlatformService
  implements BIAlarmablePlatformService
{
////////////////////////////////////////////////////////////////
// Driver status codes
////////////////////////////////////////////////////////////////

  public static final int FT_OK                          =  0;
  public static final int FT_INVALID_HANDLE              =  1;
  public static final int FT_DEVICE_NOT_FOUND            =  2;
  public static final int FT_DEVICE_NOT_OPENED           =  3;
  public static final int FT_IO_ERROR                    =  4;
  public static final int FT_INSUFFICIENT_RESOURCES      =  5;
  public static final int FT_INVALID_PARAMETER           =  6;
  public static final int FT_INVALID_BAUD_RATE           =  7;
  public static final int FT_DEVICE_NOT_OPENED_FOR_ERASE =  8;
  public static final int FT_DEVICE_NOT_OPENED_FOR_WRITE =  9;
  public static final int FT_FAILED_TO_WRITE_DEVICE      = 10;
  public static final int FT_EEPROM_READ_FAILED          = 11;
  public static final int FT_EEPROM_WRITE_FAILED         = 12;
  public static final int FT_EEPROM_ERASE_FAILED         = 13;
  public static final int FT_EEPROM_NOT_PRESENT          = 14;
  public static final int FT_EEPROM_NOT_PROGRAMMED       = 15;
  public static final int FT_INVALID_ARGS                = 16;
  public static final int FT_NOT_SUPPORTED               = 17;
  public static final int FT_OTHER_ERROR                 = 18;

  /**
   * Shared by both classes under the "power" log name; every status transition below is traced
   * here.
   */
  public static Log log = Log.getLog("power");

  // UPS communications.
  public static final Property upsTalking     = newProperty(1, false, BFacets.makeBoolean("talking", "no comm"));
  /**
   * Tracks whether the last poll found the device, so the upsNotFound alarm fires only on a change
   * rather than every second.
   */
  public boolean getUpsTalking() { return getBoolean(upsTalking); }
  public void setUpsTalking(boolean b) { setBoolean(upsTalking,  b, null); }

  public static final Property upsDescription = newProperty(3, "unknown", null);
  public String getUpsDescription() { return getString(upsDescription); }
  public void setUpsDescription(String nDesc) { setString(upsDescription, nDesc, null); }

  public static final Property upsSerialNumber = newProperty(3, "unknown", null);
  public String getUpsSerialNumber() { return getString(upsSerialNumber); }
  public void setUpsSerialNumber(String nSerial) { setString(upsSerialNumber, nSerial, null); }

  /**
   * Holds the last non-empty reply, with CR and LF replaced by spaces; it is set to "" when all
   * reads of a poll fail.
   */
  public static final Property upsData = newProperty(3, "", null);
  public String getUpsData() { return getString(upsData); }
  public void setUpsData(String s) { setString(upsData, s, null); }

  // Primary power source.
  public static final Property primaryPowerPresent = newProperty(1, true, BFacets.makeBoolean("dc ok", "dc low"));
  public boolean getPrimaryPowerPresent() { return getBoolean(primaryPowerPresent); }
  public void setPrimaryPowerPresent(boolean b) { setBoolean(primaryPowerPresent, b, null); }

  public static final Property batteryOk = newProperty(1, true, BFacets.makeBoolean("battery ok", "battery failed"));
  public boolean getBatteryOk() { return getBoolean(batteryOk); }
  public void setBatteryOk(boolean b) { setBoolean(batteryOk,  b, null); }

  public static final Property batteryCharged = newProperty(3, true, BFacets.makeBoolean("battery charged", "battery not charged"));
  public boolean getBatteryCharged() { return getBoolean(batteryCharged); }
  public void setBatteryCharged(boolean b) { setBoolean(batteryCharged,  b, null); }

  public static final Property runningOnBattery = newProperty(3, false, BFacets.makeBoolean("running on battery", "not running on battery"));
  public boolean getRunningOnBattery() { return getBoolean(runningOnBattery); }
  public void setRunningOnBattery(boolean b) { setBoolean(runningOnBattery,  b, null); }

  // How long primary power may be lost before the system is rebooted.
  public static final Property shutdownDelay = newProperty(0,
                                                           BRelTime.makeMinutes(1),
                                                           BFacets.make("showSeconds", BBoolean.TRUE,
                                                                        "min", BRelTime.makeMinutes(0),
                                                                        "max", BRelTime.makeMinutes(15)));
  public BRelTime getShutdownDelay() { return (BRelTime)get(shutdownDelay); }
  /**
   * The 0 to 15 minute range exists only as facets, and the value read here is used unchanged when
   * a power loss schedules the shutdown ticket.
   */
  public void setShutdownDelay(BRelTime newValue) { set(shutdownDelay, newValue, null); }

  ////////////////////////////////////////////////////////////////
  // Platform service childs
  ////////////////////////////////////////////////////////////////

  // If the onboard battery fails the test, notify, but do not shutdown.
  public static final Property batteryAlarmSupport = newProperty(0, initBatteryAlarmSupport(), null);
  public BPlatformAlarmSupport getBatteryAlarmSupport() { return (BPlatformAlarmSupport)get(batteryAlarmSupport); }
  public void setBatteryAlarmSupport(BPlatformAlarmSupport v) { set(batteryAlarmSupport, v, null); }

  /**
   * Each proxy is bound to its matching alarm support in doStationStarted, and alarm events are
   * fired through the proxy, never directly on this service.
   */
  public static final Property batteryAlarmProxy = newProperty(6, new BPlatformAlarmProxy(), null);
  public BPlatformAlarmProxy getBatteryAlarmProxy() { return (BPlatformAlarmProxy)get(batteryAlarmProxy); }
  public void setBatteryAlarmProxy(BPlatformAlarmProxy v) { set(batteryAlarmProxy, v, null); }

  // If primary power fails, report it.
  public static final Property powerAlarmSupport = newProperty(0, initPowerAlarmSupport(), null);
  public BPlatformAlarmSupport getPowerAlarmSupport() { return (BPlatformAlarmSupport)get(powerAlarmSupport); }
  public void setPowerAlarmSupport(BPlatformAlarmSupport v) { set(powerAlarmSupport, v, null); }

  public static final Property powerAlarmProxy = newProperty(6, new BPlatformAlarmProxy(), null);
  public BPlatformAlarmProxy getPowerAlarmProxy() { return (BPlatformAlarmProxy)get(powerAlarmProxy); }
  public void setPowerAlarmProxy(BPlatformAlarmProxy v) { set(powerAlarmProxy, v, null); }

  // If the UPS cannot be found over USB, report it.
  public static final Property upsNotFoundAlarmSupport = newProperty(0, initUpsNotFoundAlarmSupport(), null);
  public BPlatformAlarmSupport getUpsNotFoundAlarmSupport() { return (BPlatformAlarmSupport)get(upsNotFoundAlarmSupport); }
  public void setUpsNotFoundAlarmSupport(BPlatformAlarmSupport v) { set(upsNotFoundAlarmSupport, v, null); }

  public static final Property upsNotFoundAlarmProxy = newProperty(6, new BPlatformAlarmProxy(), null);
  public BPlatformAlarmProxy getUpsNotFoundAlarmProxy() { return (BPlatformAlarmProxy)get(upsNotFoundAlarmProxy); }
  public void setUpsNotFoundAlarmProxy(BPlatformAlarmProxy v) { set(upsNotFoundAlarmProxy, v, null); }

  ////////////////////////////////////////////////////////////
  // Actions
  ////////////////////////////////////////////////////////////

  public static final Action primaryTimerExpired = newAction(4, null);
  /**
   * The periodic clock ticket invokes this action, which the framework routes to
   * doPrimaryTimerExpired.
   */
  public void primaryTimerExpired() { invoke(primaryTimerExpired, null, null); }

  public static final Action shutdownTimerExpired = newAction(4, null);
  /**
   * The one-shot shutdown ticket invokes this action, which the framework routes to
   * doShutdownTimerExpired.
   */
  public void shutdownTimerExpired() { invoke(shutdownTimerExpired, null, null); }

  ////////////////////////////////////////////////////////////////
  // Type
  ////////////////////////////////////////////////////////////////

  static Class serviceClass;

  static
  {

    // Static initializers run in textual order, so serviceClass is set here before TYPE below is
    // loaded from it.
    Class c = serviceClass;

    if (c == null)
    {

      // The array descriptor is resolved and loadClass, given false, unwraps it with
      // getComponentType, yielding this class itself.
      c = loadClass("[Lcom.tridium.platPowerNxs.BPowerMonitorPlatformServiceNxs;", false);

      serviceClass = c;
    }

  }

  public static final Type TYPE =
    Sys.loadType(serviceClass);

  public Type getType() { return TYPE; }

  ////////////////////////////////////////////////////////////////
  // Icon
  ////////////////////////////////////////////////////////////////

  private static final BIcon icon = BIcon.std("batteryFull.png");

  public BIcon getIcon() { return icon; }

  ////////////////////////////////////////////////////////////////

  private static final String ALARM_TYPE_PRIMARY_POWER = "primaryPower";
  private static final String ALARM_TYPE_BATTERY = "battery";
  private static final String ALARM_TYPE_UPS_NOT_FOUND = "ups";

////////////////////////////////////////////////////////////////
// Implementation
////////////////////////////////////////////////////////////////

  protected abstract void loadLibraries();
  protected abstract int getNumberOfDevices();
  protected abstract String getDeviceSerialNumber(int index);
  protected abstract String getDeviceDescription(int index);
  protected abstract int openReadClose(int usbDeviceIndex, byte[] inbuf);

  /**
   * -1 means no device is known; the constructor sets it through initFields so the first
   * getUsbDeviceIndex call scans.
   */
  int usbDeviceIndex;
  Clock.Ticket primaryTicket;
  /**
   * At most one shutdown ticket is pending, because any earlier one is cancelled before a new one
   * is scheduled.
   */
  Clock.Ticket shutdownTicket;

////////////////////////////////////////////////////////////////
// ServiceTypes
////////////////////////////////////////////////////////////////

  public Type[] getServiceTypes()
  {
    /*
    This method returns the type this platform service "improves upon".
    For instance a win32 power monitor is an improved version of the
    standard power monitor, so it would return its parent wrapped in an array.
     */
    return new Type[] {BPowerMonitorPlatformServiceNxs.TYPE};
  }

////////////////////////////////////////////////////////////////
// doStationStarted
////////////////////////////////////////////////////////////////

  public void doStationStarted(BStation station)
  {

    super.doStationStarted(station);

    // The native libraries must be loaded before the first poll below calls into the device
    // methods.
    loadLibraries();

    // Proxies are bound before the first poll so any alarm it raises has text and metadata.
    getPowerAlarmProxy().setAlarmSupport(getPowerAlarmSupport());

    getBatteryAlarmProxy().setAlarmSupport(getBatteryAlarmSupport());

    getUpsNotFoundAlarmProxy().setAlarmSupport(getUpsNotFoundAlarmSupport());

    // Do first pass
    doPrimaryTimerExpired();

    // then establish schedules.

    primaryTicket = Clock.schedulePeriodically(this, BRelTime.SECOND, primaryTimerExpired, null);

  }

/////////////////////////////////////////////////////////////////
// Driver API
/////////////////////////////////////////////////////////////////

  private final int determineUpsDriver()
  {
    int j = -1;
    int numUsbDevices = getNumberOfDevices();
    // A count of -1 skips the scan; a count of 0 gives the same outcome, since the loop runs no
    // times and falls through to the reset below.
    if (numUsbDevices != -1)
    {
      log.trace(new StringBuffer().append("trying to locate device with descripton:").append(getLexicon().getText("upsDescription")).toString());

      for (int i = 0; i < numUsbDevices; i++)
      {
        String s = getDeviceDescription(i);
        // Matches on a description prefix, using the trimmed lexicon text; the first matching
        // index wins and its serial number and description are recorded.
        if (s.startsWith(getLexicon().getText("upsDescription").trim()))
        {
          log.trace(new StringBuffer().append("found ").append(s).toString());
          setUpsSerialNumber(getDeviceSerialNumber(i));
          setUpsDescription(s);
          return i;
        }


      }
    }
    else
    {
      setUpsSerialNumber("unknown");
      setUpsDescription("unknown");
    }

    // Reached whenever no device matched, so both fields read "unknown" until a later scan
    // succeeds.
    setUpsSerialNumber("unknown");
    setUpsDescription("unknown");

    log.trace("not found");

    return -1;
  }

  public int getUsbDeviceIndex()
  {
    // While no device is found, every call rescans, so each one-second poll retries discovery.
    if (usbDeviceIndex == -1)
      usbDeviceIndex = determineUpsDriver();
    return usbDeviceIndex;
  }

  public void changed(Property prop, Context info)
  {
    super.changed(prop, info);
    if (!isRunning())
      return;

  }

  /**
   * Lets the first poll treat missing power as a fresh loss even though the stored
   * primaryPowerPresent default is true.
   */
  private boolean firstPass = true;

  public void doPrimaryTimerExpired()
  {
    // The device index is resolved first; with no device the poll stops here and only the talking
    // state can change.
    if (getUsbDeviceIndex() == -1)
    {
      // The fault fires only on a talking-to-silent change; with the default false, a station that
      // starts without a UPS raises no fault.
      if (getUpsTalking() == true)
      {
        log.trace("UPS stopped talking");
        BPlatformServiceAlarmRecord r = getUpsNotFoundAlarmSupport().makeNewFaultAlarm();
        getUpsNotFoundAlarmProxy().firePlatformServiceAlarmEvent(r);
        setUpsTalking(false);
      }
      return;
    }
    else
      if (getUpsTalking() == false)
      {
        log.trace("UPS resumed talking");
        BPlatformServiceAlarmRecord r = getUpsNotFoundAlarmSupport().makeToNormal();
        getUpsNotFoundAlarmProxy().firePlatformServiceAlarmEvent(r);
        setUpsTalking(true);
      }


    String s = getNewUpsData();
    // An empty string means all ten read attempts failed.
    if (s.equals("") == false)
    {
      setUpsData(s.replace('\r', ' ').replace('\n', ' '));
      log.trace(getUpsData());
    }
    else
    {
      // Clearing the index makes the next poll rescan; upsTalking changes only if that scan also
      // finds nothing.
      usbDeviceIndex = -1;
      log.trace("SITOP driver did not return expected byte count");
      setUpsData("");
      return;
    }

    // Each status flag is true exactly when its marker substring appears anywhere in the reply.
    boolean batteryOk = false;
    if (s.indexOf("BUFRD") != -1)
      batteryOk = true;

    boolean batteryCharged = false;
    if (s.indexOf("BA>85") != -1)
      batteryCharged = true;

    boolean primaryPower = false;
    if (s.indexOf("DC_OK") != -1)
      primaryPower = true;

    boolean running = false;
    if (s.indexOf("*BAT*") != -1)
      running = true;

    // Previous values are captured before the setters overwrite them, so the checks below can
    // detect transitions.
    boolean oldBattOk = getBatteryOk();
    boolean oldPrimaryPower = getPrimaryPowerPresent();

    setBatteryOk(batteryOk);
    setBatteryCharged(batteryCharged);
    setPrimaryPowerPresent(primaryPower);
    setRunningOnBattery(running);

    // check for loss of primary power
    if (primaryPower == true)
    {
      if (shutdownTicket != null)
        shutdownTicket.cancel();
    }
    else if ((oldPrimaryPower == true) || (firstPass == true))
    {
      log.trace("Primary power lost");
      // Whenever power is lost, set a limit as to how long we will
      // tolerate running from battery.
      if (this.shutdownTicket != null)
        this.shutdownTicket.cancel();
      shutdownTicket = Clock.schedule(this, getShutdownDelay(), shutdownTimerExpired, null);

      BPlatformServiceAlarmRecord r = getPowerAlarmSupport().makeNewFaultAlarm();
      getPowerAlarmProxy().firePlatformServiceAlarmEvent(r);
    }

    // Primary power is lost and the UPS battery is not ok, so it
    // cannot carry the load: shut down right now.
    if ((primaryPower == false) && (batteryOk == false))
    {
      log.trace("UPS bad, shutting down immediately");
      doShutdownTimerExpired();
      return;
    }

    // Restoration cancels any pending shutdown and clears the power alarm; this runs only on a
    // false-to-true change.
    if ((primaryPower == true) && (oldPrimaryPower == false))
    {
      log.trace("Primary power restored");
      // Whenever primary power returns, cancel our shutdown
      if (shutdownTicket != null)
        shutdownTicket.cancel();

      BPlatformServiceAlarmRecord r = getPowerAlarmSupport().makeToNormal();
      getPowerAlarmProxy().firePlatformServiceAlarmEvent(r);
    }

    // handle case where primary power present, and we are routinely testing the battery
    if ((primaryPower == true) && (batteryOk != oldBattOk))
    {
      if ((batteryOk == false) && (oldBattOk == true))
      {
        log.trace("Battery test failed");
        BPlatformServiceAlarmRecord r = getBatteryAlarmSupport().makeNewFaultAlarm();
        getBatteryAlarmProxy().firePlatformServiceAlarmEvent(r);
      }
      else if ((batteryOk == true) && (oldBattOk == false))
      {
        log.trace("Battery test passed");
        BPlatformServiceAlarmRecord r = getBatteryAlarmSupport().makeToNormal();
        getBatteryAlarmProxy().firePlatformServiceAlarmEvent(r);
      }
    }

    // Cleared only on a poll that reaches the end, so early returns leave it set.
    firstPass = false;
  }

  private final String getNewUpsData()
  {
    String s = "";

    // Up to ten reads, 200 ms apart, about two seconds in all; a reply containing "ALARM" returns
    // at once, otherwise the last successful reply is returned.
    for (int i = 0; i < 10; i++)
    {
      try
      {
        // A failed read keeps the previous value of s, so one good reply among ten attempts is
        // enough for a non-empty result.
        s = pollUps();
      }
      catch (IOException e)
      {
      }
      if (s.indexOf("ALARM") != -1)
        return s;

      try
      {
        Thread.sleep(200);
      }
      catch (InterruptedException e)
      {
      }

    }
    return s;
  }

  private final String pollUps()
    throws IOException
  {
    int nRet;

    // The reply must fill all 28 bytes; any other count from the device, including a negative
    // status, is reported as an IOException.
    byte inbuf[] = new byte[28];

    nRet = openReadClose(usbDeviceIndex, inbuf);

    if (nRet != inbuf.length)
    {
      throw new IOException("Invalid response from UPS");
    }

    // The bytes are decoded with the platform default charset before the caller searches them for
    // markers.
    String s = new String(inbuf, 0, nRet);

    return s;
  }


////////////////////////////////////////////////////////////////
// Shutdown
////////////////////////////////////////////////////////////////

  public void doShutdownTimerExpired()
  {
    log.trace("Primary power loss shutdown timer expired, saving database, shutting down");
    try
    {
      // Any failure to find the system service or to reboot ends the JVM with exit status -1 after
      // printing the stack trace.
      BSystemPlatformService systemService = (BSystemPlatformService)Sys.getService(BSystemPlatformService.TYPE);
      systemService.reboot();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(-1);
    }
  }

  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    // The same listener is registered on all three proxies, so it receives power, battery and
    // UPS-not-found events.
    getPowerAlarmProxy().addPlatformServiceAlarmListener(listener);
    getBatteryAlarmProxy().addPlatformServiceAlarmListener(listener);
    getUpsNotFoundAlarmProxy().addPlatformServiceAlarmListener(listener);
  }

  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    getPowerAlarmProxy().removePlatformServiceAlarmListener(listener);
    getBatteryAlarmProxy().removePlatformServiceAlarmListener(listener);
    getUpsNotFoundAlarmProxy().removePlatformServiceAlarmListener(listener);
  }

  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord alarm)
  {
    // Always throws; alarm events go out only through the three proxies.
    throw new IllegalStateException();
  }

  public BBoolean ackAlarm(BPlatformServiceAlarmRecord alarm)
  {
    throw new IllegalStateException();
  }

  /**
   * Each alarm support gets lexicon-based fault and normal texts plus an alarmType entry in its
   * metadata that tells the three alarms apart.
   */
  static BPlatformAlarmSupport initBatteryAlarmSupport()
  {
    BPlatformAlarmSupport result = new BPlatformAlarmSupport();
    result.setToFaultText(BFormat.make("%lexicon(platPower:batteryTestFail)%"));
    result.setToNormalText(BFormat.make("%lexicon(platPower:batteryTestPassed)%"));
    HashMap map = new HashMap();
    map.put("alarmType", BString.make(ALARM_TYPE_BATTERY));
    result.setMetaData(BFacets.make(map));
    return result ;
  }

  static BPlatformAlarmSupport initPowerAlarmSupport()
  {
    BPlatformAlarmSupport result = new BPlatformAlarmSupport();
    result.setSourceName(BFormat.make("%parent.displayName%"));
    result.setToFaultText(BFormat.make("%lexicon(platPower:primaryPowerLost)%"));
    result.setToNormalText(BFormat.make("%lexicon(platPower:primaryPowerRestored)%"));
    HashMap map = new HashMap();
    map.put("alarmType", BString.make(ALARM_TYPE_PRIMARY_POWER));
    result.setMetaData(BFacets.make(map));
    return result;
  }

  static BPlatformAlarmSupport initUpsNotFoundAlarmSupport()
  {
    BPlatformAlarmSupport result = new BPlatformAlarmSupport();
    result.setSourceName(BFormat.make("%parent.displayName%"));
    result.setToFaultText(BFormat.make("%lexicon(platPower:upsNotResponding)%"));
    result.setToNormalText(BFormat.make("%lexicon(platPower:upsFound)%"));
    HashMap map = new HashMap();
    map.put("alarmType", BString.make(ALARM_TYPE_UPS_NOT_FOUND));
    result.setMetaData(BFacets.make(map));
    return result;
  }

  static Class loadClass(String s, boolean flag)
  {
    try
    {
      Class c = Class.forName(s);
      // With flag false the loaded class is treated as an array type and its element class is
      // returned; an unknown name becomes NoClassDefFoundError.
      if (flag == false)
        c = c.getComponentType();
      return c;
    }
    catch(ClassNotFoundException ex)
    {
      String s1 = ex.getMessage();
      throw new NoClassDefFoundError(s1);
    }
  }

  private final void initFields()
  {
    // Setting -1 forces device discovery on the first poll, and firstPass lets that poll treat
    // missing power as a new loss.
    usbDeviceIndex = -1;
    firstPass = true;
  }

///////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////

  public BPowerMonitorPlatformServiceNxs()
  {
    initFields();
    setPlatformServiceDescription(getLexicon().getText("PowerMonitorPlatformService.description"));
  }

}
