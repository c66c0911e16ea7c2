/*
 * Polls board temperature, two fan speeds and four supply voltages on a repeating Clock ticket,
 * stores each reading in a property, and raises a fault or return-to-normal alarm when a
 * measurement's ok state differs from its previous state. Concrete subclasses supply the native
 * reads through the abstract hardware methods. doStationStarted opens them, checks the driver load
 * code, starts the ticket and pairs each alarm proxy with its support. Each tick then runs
 * doSysmonTimerExpired, which compares readings with the limit properties. Temperature and fan
 * states are judged against the previous value still held in the reading property, while voltage
 * states persist in arrays filled by getVoltStat. Each measurement's alarm support holds its texts
 * and metadata, and its proxy holds listeners and fires the events.
 */
package com.tridium.platSysmonNp;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;

import java.util.HashMap;

import javax.baja.log.Log;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;

public abstract class BHardwareMonitorNpPlatformService extends BPlatformService {

  /**
   * The periodic ticket created in doStationStarted or changed invokes this action, which runs
   * doSysmonTimerExpired once per poll.
   */
  public void sysmonTimerExpired() { invoke(sysmonTimerExpired, null, null); }

  /**
   * Interval for the Clock ticket. Setting a new value while running cancels and reschedules the
   * ticket in changed.
   */
  public BRelTime getSysmonPollRate() { return (BRelTime) get(sysmonPollRate); }
  public void setSysmonPollRate(BRelTime v) { set(sysmonPollRate, v, null); }

  /**
   * Holds the last stored temperature. doSysmonTimerExpired reads it before overwriting it, to
   * work out whether the previous poll was within cpuTempHi.
   */
  public float getCpuTemp() { return getFloat(cpuTemp); }
  public void setCpuTemp(float v) { setFloat(cpuTemp, v, null); }

  public float getCpuTempHi() { return getFloat(cpuTempHi); }
  public void setCpuTempHi(float v) { setFloat(cpuTempHi, v, null); }

  /**
   * As with cpuTemp, the stored fan speeds double as the previous readings compared against their
   * low limits on the next poll.
   */
  public float getCpuFanSpeed() { return getFloat(cpuFanSpeed); }
  public void setCpuFanSpeed(float v) { setFloat(cpuFanSpeed, v, null); }

  public float getCpuFanSpeedLo() { return getFloat(cpuFanSpeedLo); }
  public void setCpuFanSpeedLo(float v) { setFloat(cpuFanSpeedLo, v, null); }

  public float getSysFanSpeed() { return getFloat(sysFanSpeed); }
  public void setSysFanSpeed(float v) { setFloat(sysFanSpeed, v, null); }

  public float getSysFanSpeedLo() { return getFloat(sysFanSpeedLo); }
  public void setSysFanSpeedLo(float v) { setFloat(sysFanSpeedLo, v, null); }

  public float getVoltPos12() { return getFloat(voltPos12); }
  public void setVoltPos12(float v) { setFloat(voltPos12, v, null); }

  public float getVoltPos12Lo() { return getFloat(voltPos12Lo); }
  public void setVoltPos12Lo(float v) { setFloat(voltPos12Lo, v, null); }

  public float getVoltPos12Hi() { return getFloat(voltPos12Hi); }
  public void setVoltPos12Hi(float v) { setFloat(voltPos12Hi, v, null); }

  public float getVoltVcc5() { return getFloat(voltVcc5); }
  public void setVoltVcc5(float v) { setFloat(voltVcc5, v, null); }

  public float getVoltVcc5Lo() { return getFloat(voltVcc5Lo); }
  public void setVoltVcc5Lo(float v) { setFloat(voltVcc5Lo, v, null); }

  public float getVoltVcc5Hi() { return getFloat(voltVcc5Hi); }
  public void setVoltVcc5Hi(float v) { setFloat(voltVcc5Hi, v, null); }

  public float getVoltVcc3() { return getFloat(voltVcc3); }
  public void setVoltVcc3(float v) { setFloat(voltVcc3, v, null); }

  public float getVoltVcc3Lo() { return getFloat(voltVcc3Lo); }
  public void setVoltVcc3Lo(float v) { setFloat(voltVcc3Lo, v, null); }

  public float getVoltVcc3Hi() { return getFloat(voltVcc3Hi); }
  public void setVoltVcc3Hi(float v) { setFloat(voltVcc3Hi, v, null); }

  public float getVoltCpuCore() { return getFloat(voltCpuCore); }
  public void setVoltCpuCore(float v) { setFloat(voltCpuCore, v, null); }

  public float getVoltCpuCoreLo() { return getFloat(voltCpuCoreLo); }
  public void setVoltCpuCoreLo(float v) { setFloat(voltCpuCoreLo, v, null); }

  public float getVoltCpuCoreHi() { return getFloat(voltCpuCoreHi); }
  public void setVoltCpuCoreHi(float v) { setFloat(voltCpuCoreHi, v, null); }

  /**
   * Each measurement has a support and a proxy. The support builds alarm records from its texts
   * and metadata, and the proxy fires them and keeps listeners; doStationStarted links each proxy
   * to its support.
   */
  public BPlatformAlarmSupport getCpuTemperatureAlarmSupport() { return (BPlatformAlarmSupport) get(cpuTemperatureAlarmSupport); }
  public void setCpuTemperatureAlarmSupport(BPlatformAlarmSupport v) { set(cpuTemperatureAlarmSupport, v, null); }

  public BPlatformAlarmProxy getCpuTemperatureAlarmProxy() { return (BPlatformAlarmProxy) get(cpuTemperatureAlarmProxy); }
  public void setCpuTemperatureAlarmProxy(BPlatformAlarmProxy v) { set(cpuTemperatureAlarmProxy, v, null); }

  public BPlatformAlarmSupport getCpuFanAlarmSupport() { return (BPlatformAlarmSupport) get(cpuFanAlarmSupport); }
  public void setCpuFanAlarmSupport(BPlatformAlarmSupport v) { set(cpuFanAlarmSupport, v, null); }

  public BPlatformAlarmProxy getCpuFanAlarmProxy() { return (BPlatformAlarmProxy) get(cpuFanAlarmProxy); }
  public void setCpuFanAlarmProxy(BPlatformAlarmProxy v) { set(cpuFanAlarmProxy, v, null); }

  public BPlatformAlarmSupport getSysFanAlarmSupport() { return (BPlatformAlarmSupport) get(sysFanAlarmSupport); }
  public void setSysFanAlarmSupport(BPlatformAlarmSupport v) { set(sysFanAlarmSupport, v, null); }

  public BPlatformAlarmProxy getSysFanAlarmProxy() { return (BPlatformAlarmProxy) get(sysFanAlarmProxy); }
  public void setSysFanAlarmProxy(BPlatformAlarmProxy v) { set(sysFanAlarmProxy, v, null); }

  public BPlatformAlarmSupport getVoltagePos12AlarmSupport() { return (BPlatformAlarmSupport) get(voltagePos12AlarmSupport); }
  public void setVoltagePos12AlarmSupport(BPlatformAlarmSupport v) { set(voltagePos12AlarmSupport, v, null); }

  public BPlatformAlarmProxy getVoltagePos12AlarmProxy() { return (BPlatformAlarmProxy) get(voltagePos12AlarmProxy); }
  public void setVoltagePos12AlarmProxy(BPlatformAlarmProxy v) { set(voltagePos12AlarmProxy, v, null); }
  
  public BPlatformAlarmSupport getVoltageVcc5AlarmSupport() { return (BPlatformAlarmSupport) get(voltageVcc5AlarmSupport); }
  public void setVoltageVcc5AlarmSupport(BPlatformAlarmSupport v) { set(voltageVcc5AlarmSupport, v, null); }

  public BPlatformAlarmProxy getVoltageVcc5AlarmProxy() { return (BPlatformAlarmProxy) get(voltageVcc5AlarmProxy); }
  public void setVoltageVcc5AlarmProxy(BPlatformAlarmProxy v) { set(voltageVcc5AlarmProxy, v, null); }
  
  public BPlatformAlarmSupport getVoltageVcc3AlarmSupport() { return (BPlatformAlarmSupport) get(voltageVcc3AlarmSupport); }
  public void setVoltageVcc3AlarmSupport(BPlatformAlarmSupport v) { set(voltageVcc3AlarmSupport, v, null); }

  public BPlatformAlarmProxy getVoltageVcc3AlarmProxy() { return (BPlatformAlarmProxy) get(voltageVcc3AlarmProxy); }
  public void setVoltageVcc3AlarmProxy(BPlatformAlarmProxy v) { set(voltageVcc3AlarmProxy, v, null); }
  
  public BPlatformAlarmSupport getVoltageCpuCoreAlarmSupport() { return (BPlatformAlarmSupport) get(voltageCpuCoreAlarmSupport); }
  public void setVoltageCpuCoreAlarmSupport(BPlatformAlarmSupport v) { set(voltageCpuCoreAlarmSupport, v, null); }

  public BPlatformAlarmProxy getVoltageCpuCoreAlarmProxy() { return (BPlatformAlarmProxy) get(voltageCpuCoreAlarmProxy); }
  public void setVoltageCpuCoreAlarmProxy(BPlatformAlarmProxy v) { set(voltageCpuCoreAlarmProxy, v, null); }

  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Hardware access
////////////////////////////////////////////////////////////////

  protected abstract void loadLibraries();

  /**
   * Opens the native hardware access and returns its handle.
   */
  public abstract int open();

  /**
   * Closes the native hardware access.
   */
  public abstract void close();

  /**
   * Check the return code from loading the winNt driver.
   */
  public abstract int driverOpenCode();

  /**
   * Returns cpu temperature
   *
   * @return Cpu temperature in celsius
   */
  public abstract int getCpuTemperature();
  /**
   * Returns fan speed
   *
   * @param fanId id of fan to access
   * @return Fan speed in RPM
   */
  public abstract float getFanSpd(int fanId);
  /**
   * Returns Cpu fan speed
   *
   * @return Fan speed in RPM
   */
  public float getCpuFanSpd() { return getFanSpd(0); }
  /**
   * Returns System fan speed
   *
   * @return Fan Speed in RPM
   */
  public float getSysFanSpd() { return getFanSpd(1); }
  /**
   * Returns a given voltage
   *
   * @param vid ID (0-3) of the voltage to access
   *        0=pos12V
   *        1=vcc5V
   *        2=vcc3V
   *        3=cpuCore
   * @return Voltage of requested id
   */
  public abstract float getVoltage(int vid);

////////////////////////////////////////////////////////////////
// Run (start)
////////////////////////////////////////////////////////////////

  public final void doStationStarted(BStation station)
  {
    // Keeps the value returned by the subclass's open. This runs before loadLibraries and before
    // the driver load code is examined.
    handle = open();
    loadLibraries();

    // A load code of LOAD_FAILED stops startup here, so this start path schedules no ticket and
    // links no proxies to supports.
    if (driverOpenCode() == LOAD_FAILED)
    {
      log.trace("ERROR: sysmon Load Failed -- Unable to load WinNT kernel driver required to access JaceNP hardware.");
      return;   // if we can't load the kernel driver dont run
    }

    // Cancelling any earlier ticket keeps a single periodic poll running if this start path runs
    // more than once.
    if (sysmonTicket != null) sysmonTicket.cancel();

    // The ticket invokes the sysmonTimerExpired action at each poll-rate interval, 15 seconds by
    // default.
    sysmonTicket = Clock.schedulePeriodically(this, getSysmonPollRate(), sysmonTimerExpired, null);

    // The proxies fire records that their supports build, so each proxy is paired with the
    // matching support.
    getCpuTemperatureAlarmProxy().setAlarmSupport(getCpuTemperatureAlarmSupport());
    getCpuFanAlarmProxy().setAlarmSupport(getCpuFanAlarmSupport());
    getSysFanAlarmProxy().setAlarmSupport(getSysFanAlarmSupport());
    getVoltagePos12AlarmProxy().setAlarmSupport(getVoltagePos12AlarmSupport());
    getVoltageVcc5AlarmProxy().setAlarmSupport(getVoltageVcc5AlarmSupport());
    getVoltageVcc3AlarmProxy().setAlarmSupport(getVoltageVcc3AlarmSupport());
    getVoltageCpuCoreAlarmProxy().setAlarmSupport(getVoltageCpuCoreAlarmSupport());
  }

////////////////////////////////////////////////////////////////
// Changed
////////////////////////////////////////////////////////////////

  public void changed(Property p, Context cx)
  {
    // Changes made while the service is not running are dropped before the super call. A poll rate
    // edit made then takes effect only through doStationStarted.
    if (!isRunning())
      return;

    super.changed(p, cx);

    // Only a poll rate change restarts the ticket. Limit changes need no action here because every
    // poll reads the limit properties afresh.
    if (p == sysmonPollRate)
    {
      // The old ticket is cancelled first so that the old and new periods never run side by side.
      // A ticket is scheduled here even when none existed before.
      if (sysmonTicket != null) sysmonTicket.cancel();
      sysmonTicket = Clock.schedulePeriodically(this, getSysmonPollRate(), sysmonTimerExpired, null);
    }
  }

////////////////////////////////////////////////////////////////
// Run (sysmon timer expired)
////////////////////////////////////////////////////////////////

  public void doSysmonTimerExpired()
  {
    // Any exception thrown in this block ends the poll with nothing logged. Readings and alarm
    // states from the failing step onward stay as they were until the next tick.
    try
    {
      log.trace("sysmon reading system measurements...");
      // The subclass returns an int temperature, which is widened to float for the comparison and
      // the property.
      cpuTemperature = getCpuTemperature();
      log.trace("mainBoardTemp --> " + cpuTemperature);
      // A temperature counts as ok only strictly below cpuTempHi, so a reading equal to the limit
      // is a fault. With the default stored value of 0 and a limit of 60, lastOk starts true, so a
      // first reading of 65 raises one fault alarm.
      nowCpuTempOk = cpuTemperature < getCpuTempHi();
      // The previous state is recomputed from the stored reading against the current limit. With a
      // stored 50, a reading of 50 and the limit lowered from 60 to 40, both states come out false
      // and no event fires.
      lastCpuTempOk = getCpuTemp() < getCpuTempHi();
      setCpuTemp(cpuTemperature);

      cpuFanSpd = getCpuFanSpd();
      log.trace("cpuFanSpeed --> " + cpuFanSpd);
      // A fan counts as ok unless it is strictly below its low limit, so a reading equal to the
      // limit passes. With a stored 0 and a limit of 4000, lastOk starts false, so a first reading
      // of 5200 fires a to-normal event.
      nowCpuFanSpdOk = !(cpuFanSpd < getCpuFanSpeedLo());
      lastCpuFanSpdOk = !(getCpuFanSpeed() < getCpuFanSpeedLo());
      setCpuFanSpeed(cpuFanSpd);

      sysFanSpd = getSysFanSpd();
      log.trace("sysFanSpeed --> " + sysFanSpd);
      // Same rule as the CPU fan, using sysFanSpeedLo, which defaults to 3000.
      nowSysFanSpdOk = !(sysFanSpd < getSysFanSpeedLo());
      lastSysFanSpdOk = !(getSysFanSpeed() < getSysFanSpeedLo());
      setSysFanSpeed(sysFanSpd);   // set into property

      // update alarm conditions based on new measurements
      if (nowCpuTempOk != lastCpuTempOk)
        if (nowCpuTempOk)
        {
          // Reached only when the ok state has flipped. The support makes a to-normal record and
          // the proxy delivers it to listeners added through addPlatformServiceAlarmListener.
          log.trace("mainBoardTempRange  --> PASSED");
          BPlatformServiceAlarmRecord ar = getCpuTemperatureAlarmSupport().makeToNormal();
          getCpuTemperatureAlarmProxy().firePlatformServiceAlarmEvent(ar);
        }
        else
        {
          // A fault record is made once, on the transition. Nothing more fires while the
          // temperature stays at or above the limit.
          log.trace("mainBoardTempRange --> FAILED");
          BPlatformServiceAlarmRecord ar = getCpuTemperatureAlarmSupport().makeNewFaultAlarm();
          getCpuTemperatureAlarmProxy().firePlatformServiceAlarmEvent(ar);
        }
      // Fan alarms follow the same transition rule, so a fan that stays below its limit across
      // many polls produces one fault, not one per poll.
      if (nowCpuFanSpdOk != lastCpuFanSpdOk)
        if (nowCpuFanSpdOk)
        {
          log.trace("CpuFanSpdRange --> PASSED");
          BPlatformServiceAlarmRecord ar = getCpuFanAlarmSupport().makeToNormal();
          getCpuFanAlarmProxy().firePlatformServiceAlarmEvent(ar);
        }
        else
        {
          log.trace("CpuFanSpdRange --> FAILED");
          BPlatformServiceAlarmRecord ar = getCpuFanAlarmSupport().makeNewFaultAlarm();
          getCpuFanAlarmProxy().firePlatformServiceAlarmEvent(ar);
        }
      if (nowSysFanSpdOk != lastSysFanSpdOk)
        if (nowSysFanSpdOk)
        {
          log.trace("SysFanSpdRange --> PASSED");
          BPlatformServiceAlarmRecord ar = getSysFanAlarmSupport().makeToNormal();
          getSysFanAlarmProxy().firePlatformServiceAlarmEvent(ar);
        }
        else
        {
          log.trace("SysFanSpdRange --> FAILED");
          BPlatformServiceAlarmRecord ar = getSysFanAlarmSupport().makeNewFaultAlarm();
          getSysFanAlarmProxy().firePlatformServiceAlarmEvent(ar);
        }

      // Voltage ids 0 to 3 run in the order pos12, vcc5, vcc3, cpuCore. Every voltage array and
      // both getVoltageAlarm lookups use this same index order.
      newVoltages[0] = getVoltage(0);
      newVoltages[1] = getVoltage(1);
      newVoltages[2] = getVoltage(2);
      newVoltages[3] = getVoltage(3);

      // Captures the stored values before the setters below overwrite them.
      oldVoltages[0] = getVoltPos12();
      oldVoltages[1] = getVoltVcc5();
      oldVoltages[2] = getVoltVcc3();
      oldVoltages[3] = getVoltCpuCore();

      // The readings are stored before getVoltStat runs. getVoltStat reads only the limit
      // properties and newVoltages.
      setVoltPos12(newVoltages[0]);
      setVoltVcc5(newVoltages[1]);
      setVoltVcc3(newVoltages[2]);
      setVoltCpuCore(newVoltages[3]);

      // Fills nowVoltOk and voltStatus for all four ids from the new readings and the current
      // limits.
      getVoltStat();

      for (int i = 0; i < 4; i++)
      {
        log.trace(voltStatus[i]);
        // Unlike temperature and fans, the previous voltage state comes from lastVoltOk, which
        // starts all false. On the first poll, every in-range voltage therefore fires a to-normal
        // event and out-of-range ones fire nothing. A limit edit that flips a state also fires at
        // the next poll.
        if (nowVoltOk[i] != lastVoltOk[i])
        {
          if (nowVoltOk[i])
          {
            BPlatformServiceAlarmRecord ar = getVoltageAlarmSupport(i).makeToNormal();
            getVoltageAlarmProxy(i).firePlatformServiceAlarmEvent(ar);
          }
          else
          {
            BPlatformServiceAlarmRecord ar = getVoltageAlarmSupport(i).makeNewFaultAlarm();
            getVoltageAlarmProxy(i).firePlatformServiceAlarmEvent(ar);
          }
        }
        lastVoltOk[i] = nowVoltOk[i];   // remember state for the next poll
      }
    }
    catch (Exception e)
    {
    }
  }

  private final void getVoltStat()
  {
    // If reading any limit throws, the stack trace is printed and the arrays keep their earlier
    // values, which are zero before any successful read.
    try
    {
      voltHiLimits[0] = getVoltPos12Hi();
      voltHiLimits[1] = getVoltVcc5Hi();
      voltHiLimits[2] = getVoltVcc3Hi();
      voltHiLimits[3] = getVoltCpuCoreHi();

      voltLoLimits[0] = getVoltPos12Lo();
      voltLoLimits[1] = getVoltVcc5Lo();
      voltLoLimits[2] = getVoltVcc3Lo();
      voltLoLimits[3] = getVoltCpuCoreLo();
    }
    catch ( Exception e ) {   e.printStackTrace();  }

    // One buffer is reused: first for a trace table of each id with its reading and raw limits,
    // then cleared and refilled for each status line.
    StringBuffer sb = new StringBuffer();

    for (int i=0; i < 4; i++)
    {
      // Produces one row per id, for example "  0: 12.1[9.6,14.4]", using the limits before any
      // swap.
      sb.append("  ").append( i ).append(": ").append( newVoltages[i] ).append('[').append( voltLoLimits[i] ).append(',').append( voltHiLimits[i]).append("]\n");
    }
    log.trace(sb.toString());

    sb.setLength(0);

    for (int i=0; i < 4; i ++)
    {
      // The swap changes only the local arrays, never the limit properties. An inverted pair such
      // as Lo 14.4 and Hi 9.6 is therefore still checked as [9.6,14.4], and the check repeats
      // every poll.
      if ( voltHiLimits[i] < voltLoLimits[i] )
      {
        // swap if HiLimit < LoLimit

        float temp      = voltHiLimits[i];
        voltHiLimits[i] = voltLoLimits[i];
        voltLoLimits[i] = temp;
      }

      // Both bounds are inclusive. With the pos12 defaults of 9.6 and 14.4, a reading of 14.4 is
      // in range and 14.5 is out.
      if ( (newVoltages[i] > voltHiLimits[i]) || (newVoltages[i] < voltLoLimits[i] ) )
      {
        nowVoltOk[i] = false;   // out of range
        sb.append("Voltage ").append(voltDesc[i]).append(" = ").append(newVoltages[i]).append(" is out of range [").append(voltLoLimits[i]).append(',').append(voltHiLimits[i]).append(']');
        // The status text is only logged at trace level by the poll loop; it does not affect
        // alarms.
        voltStatus[i] = sb.toString();
      }
      else
      {
        nowVoltOk[i] = true;   // within range

        sb.append("Voltage ").append(voltDesc[i]).append(" = ").append(newVoltages[i]).append(" is in range [").append(voltLoLimits[i]).append(',').append(voltHiLimits[i]).append(']');
        voltStatus[i] = sb.toString();
      }
      sb.setLength(0);
    }
  }

  /**
   * Maps voltage ids 0 to 3 to their proxies; any other index falls through to the cpuCore proxy.
   */
  private final BPlatformAlarmProxy getVoltageAlarmProxy(int i)
  {
    switch(i)
    {
      case 0: return getVoltagePos12AlarmProxy();
      case 1: return getVoltageVcc5AlarmProxy();
      case 2: return getVoltageVcc3AlarmProxy();
      case 3: return getVoltageCpuCoreAlarmProxy();
      default: return getVoltageCpuCoreAlarmProxy();
    }
  }

  /**
   * Same id mapping as getVoltageAlarmProxy, returning supports, with the same cpuCore fallback
   * for any other index.
   */
  private final BPlatformAlarmSupport getVoltageAlarmSupport(int i)
  {
    switch(i)
    {
      case 0: return getVoltagePos12AlarmSupport();
      case 1: return getVoltageVcc5AlarmSupport();
      case 2: return getVoltageVcc3AlarmSupport();
      case 3: return getVoltageCpuCoreAlarmSupport();
      default: return getVoltageCpuCoreAlarmSupport();
    }
  }

////////////////////////////////////////////////////////////////
// Alarm listeners
////////////////////////////////////////////////////////////////

  public void addPlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    // The listener is registered on all seven proxies so that it receives events for every
    // measurement. removePlatformServiceAlarmListener undoes this on the same seven.
    getCpuTemperatureAlarmProxy().addPlatformServiceAlarmListener(listener);
    getCpuFanAlarmProxy().addPlatformServiceAlarmListener(listener);
    getSysFanAlarmProxy().addPlatformServiceAlarmListener(listener);
    getVoltagePos12AlarmProxy().addPlatformServiceAlarmListener(listener);
    getVoltageVcc5AlarmProxy().addPlatformServiceAlarmListener(listener);
    getVoltageVcc3AlarmProxy().addPlatformServiceAlarmListener(listener);
    getVoltageCpuCoreAlarmProxy().addPlatformServiceAlarmListener(listener);
  }

  public void removePlatformServiceAlarmListener(PlatformServiceAlarmListener listener)
  {
    getCpuTemperatureAlarmProxy().removePlatformServiceAlarmListener(listener);
    getCpuFanAlarmProxy().removePlatformServiceAlarmListener(listener);
    getSysFanAlarmProxy().removePlatformServiceAlarmListener(listener);
    getVoltagePos12AlarmProxy().removePlatformServiceAlarmListener(listener);
    getVoltageVcc5AlarmProxy().removePlatformServiceAlarmListener(listener);
    getVoltageVcc3AlarmProxy().removePlatformServiceAlarmListener(listener);
    getVoltageCpuCoreAlarmProxy().removePlatformServiceAlarmListener(listener);
  }

  /**
   * The service itself neither fires nor acknowledges records, so both calls throw
   * IllegalStateException. Events come only from the per-measurement proxies during polls.
   */
  public void firePlatformServiceAlarmEvent(BPlatformServiceAlarmRecord record)
  {
    throw new IllegalStateException();
  }

  public BBoolean ackAlarm(BPlatformServiceAlarmRecord record)
  {
    throw new IllegalStateException();
  }

////////////////////////////////////////////////////////////////
// Type info
////////////////////////////////////////////////////////////////

  /**
   * Get the icon for this object type.
   */
  public BIcon getIcon() { return icon; }

  /**
   * Get the type this platform service is an implementation of.
   * @return a Type of the type that describes this PlatformService.
   */
  public Type[] getServiceTypes() { return new Type[]{ TYPE }; }

////////////////////////////////////////////////////////////////
// Alarm support
////////////////////////////////////////////////////////////////

  /**
   * Initialize the specified alarm support instance.
   */
  static BPlatformAlarmSupport initCpuTemperatureAlarmSupport()
  {
    // Builds the default value for cpuTemperatureAlarmSupport during class initialization. The
    // fault and normal texts are BFormat patterns that refer to lexicon keys, and the alarmType
    // facet tags each record with the measurement kind.
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:cpuTemperatureFail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:cpuTemperaturePassed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_TEMPERATURE));
    support.setMetaData(BFacets.make(md));
    return support;
  }

  /**
   * Initialize the specified alarm support instance.
   */
  static BPlatformAlarmSupport initCpuFanAlarmSupport()
  {
    // Same layout as the temperature support, with the CPU fan lexicon keys and the cpuFan alarm
    // type.
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:cpuFanFail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:cpuFanPassed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_CPU_FAN));
    support.setMetaData(BFacets.make(md));
    return support;
  }

  /**
   * Initialize the specified alarm support instance.
   */
  static BPlatformAlarmSupport initSysFanAlarmSupport()
  {
    // Same layout, with the system fan lexicon keys and the sysFan alarm type.
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:sysFanFail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:sysFanPassed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_SYS_FAN));
    support.setMetaData(BFacets.make(md));
    return support;
  }

  /**
   * Voltage supports follow the same pattern, one per voltage id, each with its own lexicon keys
   * and alarmType value.
   */
  static BPlatformAlarmSupport initPos12VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:voltagePos12Fail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:voltagePos12Passed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_VOLTAGE_POS12));
    support.setMetaData(BFacets.make(md));
    return support;
  }

  static BPlatformAlarmSupport initVcc5VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:voltageVcc5Fail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:voltageVcc5Passed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_VOLTAGE_VCC5));
    support.setMetaData(BFacets.make(md));
    return support;
  }

  static BPlatformAlarmSupport initVcc3VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:voltageVcc3Fail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:voltageVcc3Passed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_VOLTAGE_VCC3));
    support.setMetaData(BFacets.make(md));
    return support;
  }

  static BPlatformAlarmSupport initCpuCoreVoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText(BFormat.make("%lexicon(platSysmonNp:voltageCpuCoreFail)%"));
    support.setToNormalText(BFormat.make("%lexicon(platSysmonNp:voltageCpuCOrePassed)%"));
    HashMap<String, BValue> md = new HashMap<String, BValue>();
    md.put("alarmType", BString.make(ALARM_TYPE_VOLTAGE_CPU_CORE));
    support.setMetaData(BFacets.make(md));
    return support;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Property sysmonPollRate = newProperty(0,BRelTime.make(15000L),BFacets.makeInt(UnitDatabase.getUnit("second"),1,3600));
  /**
   * The reading properties (cpuTemp, the fan speeds and the voltages without Lo or Hi) start at 0
   * and are rewritten each poll. That 0 sets the first "previous" state for temperature and fans.
   */
  public static final Property cpuTemp = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("celsius")));
  /**
   * The limit properties are read on every poll. Here the default is 60 celsius, and the facets
   * allow 1 to 120.
   */
  public static final Property cpuTempHi = newProperty(0,60.0f,BFacets.makeInt(UnitDatabase.getUnit("celsius"),1,120));
  public static final Property cpuFanSpeed = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("revolutions per minute")));
  /**
   * Fan low limits default to 4000 rpm for the CPU fan and 3000 rpm for the system fan, each
   * allowed 0 to 10000.
   */
  public static final Property cpuFanSpeedLo = newProperty(0,4000.0f,BFacets.makeInt(UnitDatabase.getUnit("revolutions per minute"),0,10000));
  public static final Property sysFanSpeed = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("revolutions per minute")));
  public static final Property sysFanSpeedLo = newProperty(0,3000.0f,BFacets.makeInt(UnitDatabase.getUnit("revolutions per minute"),0,10000));
  public static final Property voltPos12 = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("volt")));
  /**
   * Each voltage has a Lo and a Hi limit with defaults around its nominal level. getVoltStat
   * tolerates the pair being entered the wrong way round.
   */
  public static final Property voltPos12Lo = newProperty(0,9.6f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltPos12Hi = newProperty(0,14.4f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltVcc5 = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("volt")));
  public static final Property voltVcc5Lo = newProperty(0,4.5f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltVcc5Hi = newProperty(0,5.5f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltVcc3 = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("volt")));
  public static final Property voltVcc3Lo = newProperty(0,2.97f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltVcc3Hi = newProperty(0,3.63f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltCpuCore = newProperty(1,0.0f,BFacets.makeInt(UnitDatabase.getUnit("volt")));
  public static final Property voltCpuCoreLo = newProperty(0,1.98f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  public static final Property voltCpuCoreHi = newProperty(0,2.42f,BFacets.makeInt(UnitDatabase.getUnit("volt"),-1000,1000));
  /**
   * Support defaults come from the static init methods, which run during class initialization in
   * declaration order. The proxies start as fresh, unlinked instances.
   */
  public static final Property cpuTemperatureAlarmSupport = newProperty(0,initCpuTemperatureAlarmSupport(),null);
  public static final Property cpuTemperatureAlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  public static final Property cpuFanAlarmSupport = newProperty(0,initCpuFanAlarmSupport(),null);
  public static final Property cpuFanAlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  public static final Property sysFanAlarmSupport = newProperty(0,initSysFanAlarmSupport(),null);
  public static final Property sysFanAlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  public static final Property voltagePos12AlarmSupport = newProperty(0,initPos12VoltageAlarmSupport(),null);
  public static final Property voltagePos12AlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  public static final Property voltageVcc5AlarmSupport = newProperty(0,initVcc5VoltageAlarmSupport(),null);
  public static final Property voltageVcc5AlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  public static final Property voltageVcc3AlarmSupport = newProperty(0,initVcc3VoltageAlarmSupport(),null);
  public static final Property voltageVcc3AlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  public static final Property voltageCpuCoreAlarmSupport = newProperty(0,initCpuCoreVoltageAlarmSupport(),null);
  public static final Property voltageCpuCoreAlarmProxy = newProperty(6,new BPlatformAlarmProxy(),null);
  /**
   * Action fired by the poll ticket; it dispatches to doSysmonTimerExpired.
   */
  public static final Action sysmonTimerExpired = newAction(4,null);

  public static final Type TYPE = Sys.loadType(BHardwareMonitorNpPlatformService.class);

  private static final BIcon icon = BIcon.std("connection.png");

  /**
   * Every measurement, range result and load failure is written to this log at trace level.
   */
  public static Log log = Log.getLog("sysmon");

////////////////////////////////////////////////////////////////
// State
////////////////////////////////////////////////////////////////

  private static final int LOAD_FAILED = 1;

  /**
   * These are compile-time constants, so the init methods called from the earlier static field
   * initializers already see their values. A non-constant initializer here would still be null at
   * that point.
   */
  private static final String ALARM_TYPE_TEMPERATURE = "temperature";
  private static final String ALARM_TYPE_SYS_FAN     = "sysFan";
  private static final String ALARM_TYPE_CPU_FAN     = "cpuFan";
  private static final String ALARM_TYPE_VOLTAGE_POS12 = "pos12";
  private static final String ALARM_TYPE_VOLTAGE_VCC5 = "vcc5";
  private static final String ALARM_TYPE_VOLTAGE_VCC3 = "vcc3";
  private static final String ALARM_TYPE_VOLTAGE_CPU_CORE = "cpuCore";
  /**
   * Holds the value returned by open during station start.
   */
  int handle;
  /**
   * Null until the first schedule. Reassigned by doStationStarted and changed after cancelling the
   * previous ticket.
   */
  private Clock.Ticket sysmonTicket;
  /**
   * Recomputed on every poll; only a difference between the now and last values causes an alarm
   * event.
   */
  private boolean lastCpuTempOk, nowCpuTempOk;
  private boolean lastCpuFanSpdOk, nowCpuFanSpdOk;
  private boolean lastSysFanSpdOk, nowSysFanSpdOk;
  private float cpuTemperature, cpuFanSpd, sysFanSpd;
  /**
   * Four-element arrays indexed by voltage id. lastVoltOk carries state across polls, and the
   * other arrays are overwritten on each poll.
   */
  private boolean[] lastVoltOk, nowVoltOk;
  private float[] newVoltages, oldVoltages;
  private String[] voltDesc, voltStatus;
  private float[] voltHiLimits, voltLoLimits;

  private final void initVoltageArrays()
  {
    lastVoltOk    = new boolean[4];
    nowVoltOk     = new boolean[4];
    newVoltages   = new float[4];
    oldVoltages   = new float[4];
    // Labels used only in the status strings, indexed by voltage id.
    voltDesc      = new String[]{"pos12", "vcc", "vcc3", "cpuCore"};
    voltStatus    = new String[]{"ok", "ok", "ok", "ok"};
    voltHiLimits  = new float[4];
    voltLoLimits  = new float[4];
  }

  /**
   * The arrays must exist before any poll, because doSysmonTimerExpired and getVoltStat index them
   * directly.
   */
  public BHardwareMonitorNpPlatformService()
  {
    initVoltageArrays();
    // The description shown for the service comes from the module lexicon.
    setPlatformServiceDescription(getLexicon().getText("HardwareMonitorNpPlatformService.description"));
  }
}
