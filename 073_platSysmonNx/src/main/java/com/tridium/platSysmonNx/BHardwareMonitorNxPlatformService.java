/*
 * Polls a host's CPU temperature, two fan speeds and seven supply voltages through abstract
 * methods that a subclass implements, copies each reading into a station property, and raises or
 * clears a platform alarm when a reading crosses its configured limit. doStationStarted opens the
 * driver, loads the libraries, schedules the periodic sysmonTimerExpired action and gives each
 * alarm proxy its alarm support; changed reschedules the poll when the poll rate is edited. On
 * each poll, doSysmonTimerExpired judges both the new reading and the value the property held
 * before against the current limits, and fires an event only when the two verdicts differ.
 * Voltages pass through eight parallel arrays indexed like getVoltage; the poll fills them and
 * getVoltStat judges them, and slot 6 is a placeholder that always judges in range. A listener
 * added to the service is added to all ten proxies, and the service's own fire and acknowledge
 * methods throw.
 */
package com.tridium.platSysmonNx;

import com.tridium.platform.BPlatformService;
import com.tridium.platform.alarm.BIAlarmablePlatformService;
import com.tridium.platform.alarm.BPlatformAlarmProxy;
import com.tridium.platform.alarm.BPlatformAlarmSupport;
import com.tridium.platform.alarm.BPlatformServiceAlarmRecord;
import com.tridium.platform.alarm.PlatformServiceAlarmListener;

import java.util.HashMap;
import java.util.Vector;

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
import javax.baja.units.UnitDatabase;
import javax.baja.util.BFormat;

/**
 * HardwareMonitorNxPlatformService reports hardware status of the
 * JaceNP host.
 */
public abstract class BHardwareMonitorNxPlatformService extends BPlatformService
  implements BIAlarmablePlatformService
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  public static final Property sysmonPollRate = newProperty( 0, BRelTime.makeSeconds(15), BFacets.make( "showSeconds", BBoolean.TRUE, "min", BRelTime.makeMinutes( 0 ), "max", BRelTime.makeMinutes( 15 ) ) );
  /**
   * Holds the most recent temperature reading. Each poll reads its old value as the previous state
   * before overwriting it, so this property also serves as the memory for transition detection.
   */
  public static final Property cpuTemp = newProperty( 1, 0.0F, BFacets.make( "units", UnitDatabase.getUnit( "celsius" ) ) );
  /**
   * Upper temperature limit, tested with a strict less-than: with the default of 60, a reading of
   * 59 is in range and a reading of 60 is already a fault. The facets give it celsius units and an
   * integer range of 1 to 120.
   */
  public static final Property cpuTempHi = newProperty( 0, 60.0F, BFacets.makeInt( UnitDatabase.getUnit( "celsius" ), 1, 120 ) );
  /**
   * Last CPU fan reading (fan 0 of getFanSpd). Like cpuTemp, its old value is read back as the
   * previous state on the next poll.
   */
  public static final Property cpuFanSpeed = newProperty( 1, 0.0F, BFacets.make( "units", UnitDatabase.getUnit( "revolutions per minute" ) ) );
  /**
   * Lower CPU fan limit. A reading passes when it is not below the limit, so with the default 4000
   * a reading of exactly 4000 passes and 3999 fails. The editable range is 0 to 10000.
   */
  public static final Property cpuFanSpeedLo = newProperty( 0, 4000.0F, BFacets.makeInt( UnitDatabase.getUnit( "revolutions per minute" ), 0, 10000 ) );
  /**
   * Last system fan reading (fan 1 of getFanSpd). It is kept the same way as cpuFanSpeed.
   */
  public static final Property sysFanSpeed = newProperty( 1, 0.0F, BFacets.make( "units", UnitDatabase.getUnit( "revolutions per minute" ) ) );
  /**
   * Lower system fan limit, with the same not-below test as cpuFanSpeedLo. With the default 3000,
   * a reading of 2999.5 fails.
   */
  public static final Property sysFanSpeedLo = newProperty( 0, 3000.0F, BFacets.makeInt( UnitDatabase.getUnit( "revolutions per minute" ), 0, 10000 ) );
  /**
   * Voltage slot 0. It is written from newVoltages[0] on each poll and read back into
   * oldVoltages[0] on the next one.
   */
  public static final Property voltVtt = newProperty( 1, 0.0F, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  /**
   * The voltage window is inclusive at both ends: with Lo 1.10 and Hi 1.30, readings of 1.10 and
   * 1.30 pass and 1.31 fails.
   */
  public static final Property voltVttLo = newProperty( 0, 1.10f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 2 ) );
  public static final Property voltVttHi = newProperty( 0, 1.30f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 2 ) );
  /**
   * Voltage slot 1. Its Lo and Hi limits are copied into voltLoLimits[1] and voltHiLimits[1] by
   * getVoltStat.
   */
  public static final Property voltCpuCore = newProperty( 1, 0f, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  public static final Property voltCpuCoreLo = newProperty( 0, 1.30f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 2 ) );
  public static final Property voltCpuCoreHi = newProperty( 0, 1.60f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 2 ) );
  /**
   * Voltage slot 2. With the default window of 2.97 to 3.63, a reading of 3.3 passes and 2.96
   * fails.
   */
  public static final Property voltVcc3 = newProperty( 1, 0f, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  public static final Property voltVcc3Lo = newProperty( 0, 2.97f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 4 ) );
  public static final Property voltVcc3Hi = newProperty( 0, 3.63f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 4 ) );
  /**
   * Voltage slot 3, with a default window of 4.50 to 5.50.
   */
  public static final Property voltVcc5 = newProperty( 1, 0f, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  public static final Property voltVcc5Lo = newProperty( 0, 4.50f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 6 ) );
  public static final Property voltVcc5Hi = newProperty( 0, 5.50f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 6 ) );
  /**
   * Voltage slot 4, with a default window of 9.60 to 14.40.
   */
  public static final Property voltPos12 = newProperty( 1, 0f, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  public static final Property voltPos12Lo = newProperty( 0, 9.60f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 15 ) );
  public static final Property voltPos12Hi = newProperty( 0, 14.40f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 15 ) );
  /**
   * Voltage slot 5, whose readings are negative.
   */
  public static final Property voltNeg12 = newProperty( 1, 0f, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  /**
   * The default Lo of -9.60 is greater than the default Hi of -14.40. getVoltStat swaps any
   * reversed pair, so the window in use is [-14.40, -9.60]: a reading of -12.0 passes and -9.5
   * fails.
   */
  public static final Property voltNeg12Lo = newProperty( 0, -9.60f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), -15, 0 ) );
  public static final Property voltNeg12Hi = newProperty( 0, -14.40f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), -15, 0 ) );
  /**
   * Voltage slot 7. Slot 6 has no property, so this one follows slot 5 in the property list.
   */
  public static final Property voltVsb5 = newProperty( 1, 0f, BFacets.make( "units", UnitDatabase.getUnit( "volt" ) ) );
  public static final Property voltVsb5Lo = newProperty( 0, 4.00f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 6 ) );
  public static final Property voltVsb5Hi = newProperty( 0, 6.00f, BFacets.makeInt( UnitDatabase.getUnit( "volt" ), 0, 6 ) );
  /**
   * The default value comes from a static initter that runs while the class's static fields are
   * set up. The support carries the lexicon fault and normal texts and the alarmType metadata used
   * to build the alarm records.
   */
  public static final Property temperatureAlarmSupport = newProperty( 0, initTemperatureAlarmSupport(), null );
  /**
   * Temperature alarm events are fired through this proxy. doStationStarted gives it its support,
   * and addPlatformServiceAlarmListener registers listeners on it.
   */
  public static final Property temperatureAlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  /**
   * Each fan and the temperature have one support/proxy pair, wired the same way as the
   * temperature pair above.
   */
  public static final Property cpuFanAlarmSupport = newProperty( 0, initCpuFanAlarmSupport(), null );
  public static final Property cpuFanAlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  public static final Property sysFanAlarmSupport = newProperty( 0, initSysFanAlarmSupport(), null );
  public static final Property sysFanAlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  /**
   * The seven voltage supports, unlike the fan and temperature ones, are built without a source
   * name format.
   */
  public static final Property voltageVttAlarmSupport = newProperty( 0, initVttVoltageAlarmSupport(), null );
  public static final Property voltageVttAlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  public static final Property voltageCpuCoreAlarmSupport = newProperty( 0, initCpuCoreVoltageAlarmSupport(), null );
  public static final Property voltageCpuCoreAlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  public static final Property voltageVcc3AlarmSupport = newProperty( 0, initVcc3VoltageAlarmSupport(), null );
  public static final Property voltageVcc3AlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  public static final Property voltageVcc5AlarmSupport = newProperty( 0, initVcc5VoltageAlarmSupport(), null );
  public static final Property voltageVcc5AlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  public static final Property voltagePos12AlarmSupport = newProperty( 0, initPos12VoltageAlarmSupport(), null );
  public static final Property voltagePos12AlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  public static final Property voltageNeg12AlarmSupport = newProperty( 0, initNeg12VoltageAlarmSupport(), null );
  public static final Property voltageNeg12AlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  /**
   * Slot 7 maps to this pair. Slot 6 has no support or proxy, which is why the poll's switch
   * statements have no case 6.
   */
  public static final Property voltageVsb5AlarmSupport = newProperty( 0, initVsb5VoltageAlarmSupport(), null );
  public static final Property voltageVsb5AlarmProxy = newProperty( 6, new BPlatformAlarmProxy(), null );
  /**
   * Invoked on each period by the Clock ticket scheduled in doStationStarted and changed. Under
   * the framework's action convention, invoking it runs doSysmonTimerExpired.
   */
  public static final Action sysmonTimerExpired = newAction( 4, null );
  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Driver open code reported when the native driver could not be loaded.
   */
  private static final int LOAD_FAILED = 1;

  /**
   * These strings become the alarmType metadata of each support. Most of them also serve as the
   * labels in voltDesc. They are compile-time constants, so the static initters called from the
   * property declarations above can use them even though they are declared later.
   */
  private static final String ALARM_TYPE_VOLTAGE_VTT = "vtt";
  private static final String ALARM_TYPE_VOLTAGE_CPU_CORE = "cpuCore";
  private static final String ALARM_TYPE_VOLTAGE_VCC3 = "vcc3";
  private static final String ALARM_TYPE_VOLTAGE_VCC5 = "vcc5";
  private static final String ALARM_TYPE_VOLTAGE_POS12 = "pos12";
  private static final String ALARM_TYPE_VOLTAGE_NEG12 = "neg12";
  private static final String ALARM_TYPE_VOLTAGE_VSB5 = "vsb5";
  private static final String ALARM_TYPE_CPU_FAN = "cpuFan";
  private static final String ALARM_TYPE_SYS_FAN = "sysFan";
  /**
   * The only alarm type that is not a voltage or a fan.
   */
  private static final String ALARM_TYPE_TEMPERATURE = "temperature";

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  // handle returned by open()
  int handle;

  /**
   * Handle of the current periodic schedule. Both places that schedule cancel the old ticket
   * first, so at most one poll schedule from this object is active.
   */
  private Clock.Ticket sysmonTicket;
  /**
   * Set to true by initFields and set to false in doSysmonTimerExpired when the temperature
   * verdict first changes.
   */
  private boolean firstTime;

  // cpu/sys temp variables.
  private boolean lastCpuTempOk;        // state determined from last temp reading
  /**
   * The now/last pairs are recomputed from scratch on every poll and compared only within that
   * poll. They hold nothing across ticks: the previous state comes from the stored properties.
   */
  private boolean nowCpuTempOk;         // state determined from current temp reading
  private boolean lastCpuFanSpdOk;      // state determined from last cpu fan speed reading
  private boolean nowCpuFanSpdOk;       // state determined from current cpu fan speed reading
  private boolean lastSysFanSpdOk;      // state determined from last sys fan speed reading
  private boolean nowSysFanSpdOk;       // state determined from current sys fan speed reading

  // current hardware readings
  private float cpuTemperature;         // temperature from hardware to be compared
  private float cpuFanSpd;              // cpu fan speed from hardware to be compared
  private float sysFanSpd;              // sys fan speed from hardware to be compared

  // voltage variables
  private boolean[] lastVoltOk;         // state determined from lastVoltage
  /**
   * All eight voltage arrays are allocated by initFields with length 8 and indexed like
   * getVoltage: 0 vtt, 1 cpuCore, 2 vcc3, 3 vcc5, 4 pos12, 5 neg12, 6 placeholder, 7 vsb5.
   */
  private boolean[] nowVoltOk;          // state determined from current voltage reading
  /**
   * Filled by the poll before getVoltStat runs; slot 6 is always set to 0.0.
   */
  private float[] newVoltages;          // array of voltages
  /**
   * Copied from the voltage properties before they are overwritten, so getVoltStat can judge the
   * previous reading against today's limits.
   */
  private float[] oldVoltages;          // array of old voltages
  /**
   * Labels used only in trace output and voltStatus text; they take no part in alarm records.
   */
  private String[] voltDesc;            // ascii description of voltage monitored
  /**
   * Built by getVoltStat on each poll and traced by the poll loop. Each entry starts as "ok" until
   * the first poll.
   */
  private String[] voltStatus;          // ok/out of range status for a voltage
  /**
   * Refreshed from the properties on every poll and then put in order, so for every slot Hi is at
   * least Lo by the time readings are judged.
   */
  private float[] voltHiLimits;         // upper limit for voltage values.
  private float[] voltLoLimits;         // lower limit for voltage values.

  /**
   * Allocated by initFields with an initial capacity of 1.
   */
  Vector alarmListeners;

////////////////////////////////////////////////////////////////
// Property Accessors
////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
  /**
   * Get the <code>sysmonPollRate</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysmonPollRate
   */
  public BRelTime getSysmonPollRate() { return (BRelTime)get( sysmonPollRate ); }        
  /**
   * Set the <code>sysmonPollRate</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysmonPollRate
   */
  public void setSysmonPollRate( BRelTime v ) { set( sysmonPollRate, v, null ); }
  
  /**
   * Get the <code>cpuTemp</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuTemp
   */
  public float getCpuTemp() { return getFloat( cpuTemp ); }        
  /**
   * Set the <code>cpuTemp</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuTemp
   */
  public void setCpuTemp( float v ) { setFloat( cpuTemp, v, null ); }
  
  /**
   * Get the <code>cpuTempHi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuTempHi
   */
  public float getCpuTempHi() { return getFloat( cpuTempHi ); }        
  /**
   * Set the <code>cpuTempHi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuTempHi
   */
  public void setCpuTempHi( float v ) { setFloat( cpuTempHi, v, null ); }
  
  /**
   * Get the <code>cpuFanSpeed</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanSpeed
   */
  public float getCpuFanSpeed() { return getFloat( cpuFanSpeed ); }        
  /**
   * Set the <code>cpuFanSpeed</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanSpeed
   */
  public void setCpuFanSpeed( float v ) { setFloat( cpuFanSpeed, v, null ); }
  
  /**
   * Get the <code>cpuFanSpeedLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanSpeedLo
   */
  public float getCpuFanSpeedLo() { return getFloat( cpuFanSpeedLo ); }        
  /**
   * Set the <code>cpuFanSpeedLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanSpeedLo
   */
  public void setCpuFanSpeedLo( float v ) { setFloat( cpuFanSpeedLo, v, null ); }
  
  /**
   * Get the <code>sysFanSpeed</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanSpeed
   */
  public float getSysFanSpeed() { return getFloat( sysFanSpeed ); }        
  /**
   * Set the <code>sysFanSpeed</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanSpeed
   */
  public void setSysFanSpeed( float v ) { setFloat( sysFanSpeed, v, null ); }
  
  /**
   * Get the <code>sysFanSpeedLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanSpeedLo
   */
  public float getSysFanSpeedLo() { return getFloat( sysFanSpeedLo ); }        
  /**
   * Set the <code>sysFanSpeedLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanSpeedLo
   */
  public void setSysFanSpeedLo( float v ) { setFloat( sysFanSpeedLo, v, null ); }
  
  /**
   * Get the <code>voltVtt</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVtt
   */
  public float getVoltVtt() { return getFloat( voltVtt ); }        
  /**
   * Set the <code>voltVtt</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVtt
   */
  public void setVoltVtt( float v ) { setFloat( voltVtt, v, null ); }
  
  /**
   * Get the <code>voltVttLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVttLo
   */
  public float getVoltVttLo() { return getFloat( voltVttLo ); }        
  /**
   * Set the <code>voltVttLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVttLo
   */
  public void setVoltVttLo( float v ) { setFloat( voltVttLo, v, null ); }
  
  /**
   * Get the <code>voltVttHi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVttHi
   */
  public float getVoltVttHi() { return getFloat( voltVttHi ); }        
  /**
   * Set the <code>voltVttHi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVttHi
   */
  public void setVoltVttHi( float v ) { setFloat( voltVttHi, v, null ); }
  
  /**
   * Get the <code>voltCpuCore</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltCpuCore
   */
  public float getVoltCpuCore() { return getFloat( voltCpuCore ); }        
  /**
   * Set the <code>voltCpuCore</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltCpuCore
   */
  public void setVoltCpuCore( float v ) { setFloat( voltCpuCore, v, null ); }
  
  /**
   * Get the <code>voltCpuCoreLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltCpuCoreLo
   */
  public float getVoltCpuCoreLo() { return getFloat( voltCpuCoreLo ); }        
  /**
   * Set the <code>voltCpuCoreLo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltCpuCoreLo
   */
  public void setVoltCpuCoreLo( float v ) { setFloat( voltCpuCoreLo, v, null ); }
  
  /**
   * Get the <code>voltCpuCoreHi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltCpuCoreHi
   */
  public float getVoltCpuCoreHi() { return getFloat( voltCpuCoreHi ); }        
  /**
   * Set the <code>voltCpuCoreHi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltCpuCoreHi
   */
  public void setVoltCpuCoreHi( float v ) { setFloat( voltCpuCoreHi, v, null ); }
  
  /**
   * Get the <code>voltVcc3</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc3
   */
  public float getVoltVcc3() { return getFloat( voltVcc3 ); }        
  /**
   * Set the <code>voltVcc3</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc3
   */
  public void setVoltVcc3( float v ) { setFloat( voltVcc3, v, null ); }
  
  /**
   * Get the <code>voltVcc3Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc3Lo
   */
  public float getVoltVcc3Lo() { return getFloat( voltVcc3Lo ); }        
  /**
   * Set the <code>voltVcc3Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc3Lo
   */
  public void setVoltVcc3Lo( float v ) { setFloat( voltVcc3Lo, v, null ); }
  
  /**
   * Get the <code>voltVcc3Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc3Hi
   */
  public float getVoltVcc3Hi() { return getFloat( voltVcc3Hi ); }        
  /**
   * Set the <code>voltVcc3Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc3Hi
   */
  public void setVoltVcc3Hi( float v ) { setFloat( voltVcc3Hi, v, null ); }
  
  /**
   * Get the <code>voltVcc5</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc5
   */
  public float getVoltVcc5() { return getFloat( voltVcc5 ); }        
  /**
   * Set the <code>voltVcc5</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc5
   */
  public void setVoltVcc5( float v ) { setFloat( voltVcc5, v, null ); }
  
  /**
   * Get the <code>voltVcc5Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc5Lo
   */
  public float getVoltVcc5Lo() { return getFloat( voltVcc5Lo ); }        
  /**
   * Set the <code>voltVcc5Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc5Lo
   */
  public void setVoltVcc5Lo( float v ) { setFloat( voltVcc5Lo, v, null ); }
  
  /**
   * Get the <code>voltVcc5Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc5Hi
   */
  public float getVoltVcc5Hi() { return getFloat( voltVcc5Hi ); }        
  /**
   * Set the <code>voltVcc5Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVcc5Hi
   */
  public void setVoltVcc5Hi( float v ) { setFloat( voltVcc5Hi, v, null ); }
  
  /**
   * Get the <code>voltPos12</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltPos12
   */
  public float getVoltPos12() { return getFloat( voltPos12 ); }        
  /**
   * Set the <code>voltPos12</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltPos12
   */
  public void setVoltPos12( float v ) { setFloat( voltPos12, v, null ); }
  
  /**
   * Get the <code>voltPos12Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltPos12Lo
   */
  public float getVoltPos12Lo() { return getFloat( voltPos12Lo ); }        
  /**
   * Set the <code>voltPos12Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltPos12Lo
   */
  public void setVoltPos12Lo( float v ) { setFloat( voltPos12Lo, v, null ); }
  
  /**
   * Get the <code>voltPos12Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltPos12Hi
   */
  public float getVoltPos12Hi() { return getFloat( voltPos12Hi ); }        
  /**
   * Set the <code>voltPos12Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltPos12Hi
   */
  public void setVoltPos12Hi( float v ) { setFloat( voltPos12Hi, v, null ); }
  
  /**
   * Get the <code>voltNeg12</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltNeg12
   */
  public float getVoltNeg12() { return getFloat( voltNeg12 ); }        
  /**
   * Set the <code>voltNeg12</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltNeg12
   */
  public void setVoltNeg12( float v ) { setFloat( voltNeg12, v, null ); }
  
  /**
   * Get the <code>voltNeg12Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltNeg12Lo
   */
  public float getVoltNeg12Lo() { return getFloat( voltNeg12Lo ); }        
  /**
   * Set the <code>voltNeg12Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltNeg12Lo
   */
  public void setVoltNeg12Lo( float v ) { setFloat( voltNeg12Lo, v, null ); }
  
  /**
   * Get the <code>voltNeg12Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltNeg12Hi
   */
  public float getVoltNeg12Hi() { return getFloat( voltNeg12Hi ); }        
  /**
   * Set the <code>voltNeg12Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltNeg12Hi
   */
  public void setVoltNeg12Hi( float v ) { setFloat( voltNeg12Hi, v, null ); }
  
  /**
   * Get the <code>voltVsb5</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVsb5
   */
  public float getVoltVsb5() { return getFloat( voltVsb5 ); }        
  /**
   * Set the <code>voltVsb5</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVsb5
   */
  public void setVoltVsb5( float v ) { setFloat( voltVsb5, v, null ); }
  
  /**
   * Get the <code>voltVsb5Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVsb5Lo
   */
  public float getVoltVsb5Lo() { return getFloat( voltVsb5Lo ); }        
  /**
   * Set the <code>voltVsb5Lo</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVsb5Lo
   */
  public void setVoltVsb5Lo( float v ) { setFloat( voltVsb5Lo, v, null ); }
  
  /**
   * Get the <code>voltVsb5Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVsb5Hi
   */
  public float getVoltVsb5Hi() { return getFloat( voltVsb5Hi ); }        
  /**
   * Set the <code>voltVsb5Hi</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltVsb5Hi
   */
  public void setVoltVsb5Hi( float v ) { setFloat( voltVsb5Hi, v, null ); }
  
  /**
   * Get the <code>temperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#temperatureAlarmSupport
   */
  public BPlatformAlarmSupport getTemperatureAlarmSupport() { return (BPlatformAlarmSupport)get( temperatureAlarmSupport ); }        
  /**
   * Set the <code>temperatureAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#temperatureAlarmSupport
   */
  public void setTemperatureAlarmSupport( BPlatformAlarmSupport v ) { set( temperatureAlarmSupport, v, null ); }
  
  /**
   * Get the <code>temperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#temperatureAlarmProxy
   */
  public BPlatformAlarmProxy getTemperatureAlarmProxy() { return (BPlatformAlarmProxy)get( temperatureAlarmProxy ); }        
  /**
   * Set the <code>temperatureAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#temperatureAlarmProxy
   */
  public void setTemperatureAlarmProxy( BPlatformAlarmProxy v ) { set( temperatureAlarmProxy, v, null ); }
  
  /**
   * Get the <code>cpuFanAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanAlarmSupport
   */
  public BPlatformAlarmSupport getCpuFanAlarmSupport() { return (BPlatformAlarmSupport)get( cpuFanAlarmSupport ); }        
  /**
   * Set the <code>cpuFanAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanAlarmSupport
   */
  public void setCpuFanAlarmSupport( BPlatformAlarmSupport v ) { set( cpuFanAlarmSupport, v, null ); }
  
  /**
   * Get the <code>cpuFanAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanAlarmProxy
   */
  public BPlatformAlarmProxy getCpuFanAlarmProxy() { return (BPlatformAlarmProxy)get( cpuFanAlarmProxy ); }        
  /**
   * Set the <code>cpuFanAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#cpuFanAlarmProxy
   */
  public void setCpuFanAlarmProxy( BPlatformAlarmProxy v ) { set( cpuFanAlarmProxy, v, null ); }
  
  /**
   * Get the <code>sysFanAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanAlarmSupport
   */
  public BPlatformAlarmSupport getSysFanAlarmSupport() { return (BPlatformAlarmSupport)get( sysFanAlarmSupport ); }        
  /**
   * Set the <code>sysFanAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanAlarmSupport
   */
  public void setSysFanAlarmSupport( BPlatformAlarmSupport v ) { set( sysFanAlarmSupport, v, null ); }
  
  /**
   * Get the <code>sysFanAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanAlarmProxy
   */
  public BPlatformAlarmProxy getSysFanAlarmProxy() { return (BPlatformAlarmProxy)get( sysFanAlarmProxy ); }        
  /**
   * Set the <code>sysFanAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysFanAlarmProxy
   */
  public void setSysFanAlarmProxy( BPlatformAlarmProxy v ) { set( sysFanAlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltageVttAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVttAlarmSupport
   */
  public BPlatformAlarmSupport getVoltageVttAlarmSupport() { return (BPlatformAlarmSupport)get( voltageVttAlarmSupport ); }        
  /**
   * Set the <code>voltageVttAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVttAlarmSupport
   */
  public void setVoltageVttAlarmSupport( BPlatformAlarmSupport v ) { set( voltageVttAlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltageVttAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVttAlarmProxy
   */
  public BPlatformAlarmProxy getVoltageVttAlarmProxy() { return (BPlatformAlarmProxy)get( voltageVttAlarmProxy ); }        
  /**
   * Set the <code>voltageVttAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVttAlarmProxy
   */
  public void setVoltageVttAlarmProxy( BPlatformAlarmProxy v ) { set( voltageVttAlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltageCpuCoreAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageCpuCoreAlarmSupport
   */
  public BPlatformAlarmSupport getVoltageCpuCoreAlarmSupport() { return (BPlatformAlarmSupport)get( voltageCpuCoreAlarmSupport ); }        
  /**
   * Set the <code>voltageCpuCoreAlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageCpuCoreAlarmSupport
   */
  public void setVoltageCpuCoreAlarmSupport( BPlatformAlarmSupport v ) { set( voltageCpuCoreAlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltageCpuCoreAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageCpuCoreAlarmProxy
   */
  public BPlatformAlarmProxy getVoltageCpuCoreAlarmProxy() { return (BPlatformAlarmProxy)get( voltageCpuCoreAlarmProxy ); }        
  /**
   * Set the <code>voltageCpuCoreAlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageCpuCoreAlarmProxy
   */
  public void setVoltageCpuCoreAlarmProxy( BPlatformAlarmProxy v ) { set( voltageCpuCoreAlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltageVcc3AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc3AlarmSupport
   */
  public BPlatformAlarmSupport getVoltageVcc3AlarmSupport() { return (BPlatformAlarmSupport)get( voltageVcc3AlarmSupport ); }        
  /**
   * Set the <code>voltageVcc3AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc3AlarmSupport
   */
  public void setVoltageVcc3AlarmSupport( BPlatformAlarmSupport v ) { set( voltageVcc3AlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltageVcc3AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc3AlarmProxy
   */
  public BPlatformAlarmProxy getVoltageVcc3AlarmProxy() { return (BPlatformAlarmProxy)get( voltageVcc3AlarmProxy ); }        
  /**
   * Set the <code>voltageVcc3AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc3AlarmProxy
   */
  public void setVoltageVcc3AlarmProxy( BPlatformAlarmProxy v ) { set( voltageVcc3AlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltageVcc5AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc5AlarmSupport
   */
  public BPlatformAlarmSupport getVoltageVcc5AlarmSupport() { return (BPlatformAlarmSupport)get( voltageVcc5AlarmSupport ); }        
  /**
   * Set the <code>voltageVcc5AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc5AlarmSupport
   */
  public void setVoltageVcc5AlarmSupport( BPlatformAlarmSupport v ) { set( voltageVcc5AlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltageVcc5AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc5AlarmProxy
   */
  public BPlatformAlarmProxy getVoltageVcc5AlarmProxy() { return (BPlatformAlarmProxy)get( voltageVcc5AlarmProxy ); }        
  /**
   * Set the <code>voltageVcc5AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVcc5AlarmProxy
   */
  public void setVoltageVcc5AlarmProxy( BPlatformAlarmProxy v ) { set( voltageVcc5AlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltagePos12AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltagePos12AlarmSupport
   */
  public BPlatformAlarmSupport getVoltagePos12AlarmSupport() { return (BPlatformAlarmSupport)get( voltagePos12AlarmSupport ); }        
  /**
   * Set the <code>voltagePos12AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltagePos12AlarmSupport
   */
  public void setVoltagePos12AlarmSupport( BPlatformAlarmSupport v ) { set( voltagePos12AlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltagePos12AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltagePos12AlarmProxy
   */
  public BPlatformAlarmProxy getVoltagePos12AlarmProxy() { return (BPlatformAlarmProxy)get( voltagePos12AlarmProxy ); }        
  /**
   * Set the <code>voltagePos12AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltagePos12AlarmProxy
   */
  public void setVoltagePos12AlarmProxy( BPlatformAlarmProxy v ) { set( voltagePos12AlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltageNeg12AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageNeg12AlarmSupport
   */
  public BPlatformAlarmSupport getVoltageNeg12AlarmSupport() { return (BPlatformAlarmSupport)get( voltageNeg12AlarmSupport ); }        
  /**
   * Set the <code>voltageNeg12AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageNeg12AlarmSupport
   */
  public void setVoltageNeg12AlarmSupport( BPlatformAlarmSupport v ) { set( voltageNeg12AlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltageNeg12AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageNeg12AlarmProxy
   */
  public BPlatformAlarmProxy getVoltageNeg12AlarmProxy() { return (BPlatformAlarmProxy)get( voltageNeg12AlarmProxy ); }        
  /**
   * Set the <code>voltageNeg12AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageNeg12AlarmProxy
   */
  public void setVoltageNeg12AlarmProxy( BPlatformAlarmProxy v ) { set( voltageNeg12AlarmProxy, v, null ); }
  
  /**
   * Get the <code>voltageVsb5AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVsb5AlarmSupport
   */
  public BPlatformAlarmSupport getVoltageVsb5AlarmSupport() { return (BPlatformAlarmSupport)get( voltageVsb5AlarmSupport ); }        
  /**
   * Set the <code>voltageVsb5AlarmSupport</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVsb5AlarmSupport
   */
  public void setVoltageVsb5AlarmSupport( BPlatformAlarmSupport v ) { set( voltageVsb5AlarmSupport, v, null ); }
  
  /**
   * Get the <code>voltageVsb5AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVsb5AlarmProxy
   */
  public BPlatformAlarmProxy getVoltageVsb5AlarmProxy() { return (BPlatformAlarmProxy)get( voltageVsb5AlarmProxy ); }        
  /**
   * Set the <code>voltageVsb5AlarmProxy</code> property.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#voltageVsb5AlarmProxy
   */
  public void setVoltageVsb5AlarmProxy( BPlatformAlarmProxy v ) { set( voltageVsb5AlarmProxy, v, null ); }
  
  /**
   * Invoke the <code>sysmonTimerExpired</code> action.
   * @see com.tridium.platSysmonNx.BHardwareMonitorNxPlatformService#sysmonTimerExpired
   */
  public void sysmonTimerExpired() { invoke( sysmonTimerExpired, null, null ); }
  
  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
public Type getType() { return TYPE; }
  
  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Station
////////////////////////////////////////////////////////////////

  public void doStationStarted( BStation station )
  {
    // The base station start runs first, then the driver work.
    super.doStationStarted( station );

    // open() is called before loadLibraries(), and its handle is kept in the package-visible
    // field. The load result is asked for only afterwards, through driverOpenCode().
    handle = open();
    loadLibraries();

    // When the driver reports LOAD_FAILED, the method returns before any poll is scheduled and
    // before any proxy gets its support. The properties then keep whatever values they already
    // hold.
    if ( driverOpenCode() == LOAD_FAILED )
    {
      log.trace( "ERROR: sysmon Load Failed -- Unable to load WinNT kernel driver required to access JaceNP hardware." );
      return;
    }

    // Cancelling the earlier ticket stops a repeated start from leaving two periodic schedules
    // that both invoke sysmonTimerExpired.
    if ( sysmonTicket != null ) { sysmonTicket.cancel(); }
    // The schedule uses the poll rate current at start. Later edits go through changed, which
    // replaces this ticket.
    sysmonTicket = Clock.schedulePeriodically( this, getSysmonPollRate(), sysmonTimerExpired, null );

    // Each of the ten proxies is given the support whose records the poll fires through it. The
    // pairing is one to one and follows the property names.
    getVoltageVttAlarmProxy().setAlarmSupport( getVoltageVttAlarmSupport() );
    getVoltageCpuCoreAlarmProxy().setAlarmSupport( getVoltageCpuCoreAlarmSupport() );
    getVoltageVcc3AlarmProxy().setAlarmSupport( getVoltageVcc3AlarmSupport() );
    getVoltageVcc5AlarmProxy().setAlarmSupport( getVoltageVcc5AlarmSupport() );
    getVoltagePos12AlarmProxy().setAlarmSupport( getVoltagePos12AlarmSupport() );
    getVoltageNeg12AlarmProxy().setAlarmSupport( getVoltageNeg12AlarmSupport() );
    getVoltageVsb5AlarmProxy().setAlarmSupport( getVoltageVsb5AlarmSupport() );
    getCpuFanAlarmProxy().setAlarmSupport( getCpuFanAlarmSupport() );
    getSysFanAlarmProxy().setAlarmSupport( getSysFanAlarmSupport() );
    getTemperatureAlarmProxy().setAlarmSupport( getTemperatureAlarmSupport() );

  }

  /**
   * Returns before super.changed when the service is not running, so edits made before start are
   * not passed to the base class and do not schedule a poll.
   */
  public void changed( Property property, Context cx )
  {
    if ( !isRunning() ) { return; }
    super.changed( property, cx );

    // Only a poll-rate edit needs work here. Limit edits take effect on the next poll, because
    // every limit is read fresh there.
    if ( property == sysmonPollRate )
    {
      // Cancel-then-schedule keeps a single periodic ticket; without the cancel, every rate edit
      // would add one more poll schedule.
      if ( sysmonTicket != null ) { sysmonTicket.cancel(); }
      sysmonTicket = Clock.schedulePeriodically( this, getSysmonPollRate(), sysmonTimerExpired, null );
    }
  }

  /**
   * Polls the temperature, fan speeds and voltages and fires alarm events
   * when a reading changes between in-range and out-of-range.
   */
  public void doSysmonTimerExpired()
  {
    // Any exception ends the poll at the point where it was thrown, and nothing is logged.
    // Readings already stored and events already fired in this poll stand, and the rest waits for
    // the next tick.
    try
    {
      // check the Cpu/Sys temperatures
      log.trace( "sysmon reading system measurements..." );

      // getCpuTemperature returns an int, which is widened into the float field.
      cpuTemperature = getCpuTemperature();
      log.trace( "mainBoardTemp --> " + cpuTemperature );
      // Strict test: with cpuTempHi at 60, a reading of 60 counts as out of range.
      nowCpuTempOk = (cpuTemperature < getCpuTempHi());
      // The previous verdict comes from the stored property, judged against the current limit.
      // This must run before setCpuTemp; otherwise both verdicts would come from the same value
      // and no transition could be seen. With a steady reading, an edit to the limit alone fires
      // nothing, because both values land on the same side of it.
      lastCpuTempOk = (getCpuTemp() < getCpuTempHi());
      // Overwrites the stored reading only after the previous verdict has been taken from it.
      setCpuTemp( cpuTemperature );
      cpuFanSpd = getCpuFanSpd();
      log.trace( "cpuFanSpeed --> " + cpuFanSpd );
      // Written as "not below" so that a reading equal to the limit passes. By Java float rules a
      // NaN reading also passes, because NaN < x is false.
      nowCpuFanSpdOk = !(cpuFanSpd < getCpuFanSpeedLo());
      // While the property still holds its default 0, the previous verdict is a failure (0 <
      // 4000). The first healthy reading, for example 4500, therefore fires a to-normal event on
      // the first poll.
      lastCpuFanSpdOk = !(getCpuFanSpeed() < getCpuFanSpeedLo());
      setCpuFanSpeed( cpuFanSpd );
      sysFanSpd = getSysFanSpd();
      log.trace( "sysFanSpeed --> " + sysFanSpd );
      nowSysFanSpdOk = !(sysFanSpd < getSysFanSpeedLo());
      lastSysFanSpdOk = !(getSysFanSpeed() < getSysFanSpeedLo());
      setSysFanSpeed( sysFanSpd );

      // An event fires only on a change of verdict. Two failing polls in a row produce one fault
      // event, not two.
      if ( nowCpuTempOk != lastCpuTempOk )
      {
        // Cleared on the first temperature transition in either direction.
        firstTime = false;

        if ( nowCpuTempOk )
        {
          log.trace( "mainBoardTempRange  --> PASSED" );
          // The support builds the to-normal record and the proxy fires it, so listeners
          // registered through addPlatformServiceAlarmListener receive it.
          BPlatformServiceAlarmRecord record = getTemperatureAlarmSupport().makeToNormal();
          getTemperatureAlarmProxy().firePlatformServiceAlarmEvent( record );
        }
        else // must be a range failure
        {
          log.trace( "mainBoardTempRange --> FAILED" );
          // Only the transition from in range to out of range builds a new fault alarm; a reading
          // that stays high produces nothing more.
          BPlatformServiceAlarmRecord record = getTemperatureAlarmSupport().makeNewFaultAlarm();
          getTemperatureAlarmProxy().firePlatformServiceAlarmEvent( record );
        }
      }

      // Same transition logic for the CPU fan, using the not-below test.
      if ( nowCpuFanSpdOk != lastCpuFanSpdOk )
      {
        if ( nowCpuFanSpdOk )
        {
          log.trace( "CpuFanSpdRange --> PASSED" );
          BPlatformServiceAlarmRecord record = getCpuFanAlarmSupport().makeToNormal();
          getCpuFanAlarmProxy().firePlatformServiceAlarmEvent( record );
        }
        else // must be a range failure
        {
          log.trace( "CpuFanSpdRange --> FAILED" );
          BPlatformServiceAlarmRecord record = getCpuFanAlarmSupport().makeNewFaultAlarm();
          getCpuFanAlarmProxy().firePlatformServiceAlarmEvent( record );
        }
      }
      // Same transition logic for the system fan.
      if ( nowSysFanSpdOk != lastSysFanSpdOk )
      {
        if ( nowSysFanSpdOk )
        {
          log.trace( "SysFanSpdRange --> PASSED" );
          BPlatformServiceAlarmRecord record = getSysFanAlarmSupport().makeToNormal();
          getSysFanAlarmProxy().firePlatformServiceAlarmEvent( record );
        }
        else // must be a range failure
        {
          log.trace( "SysFanSpdRange --> FAILED" );
          BPlatformServiceAlarmRecord record = getSysFanAlarmSupport().makeNewFaultAlarm();
          getSysFanAlarmProxy().firePlatformServiceAlarmEvent( record );
        }
      }

      // check if any voltage ranges were exceeded
      newVoltages[0] = getVoltage( 0 );
      newVoltages[1] = getVoltage( 1 );
      newVoltages[2] = getVoltage( 2 );
      newVoltages[3] = getVoltage( 3 );
      newVoltages[4] = getVoltage( 4 );
      newVoltages[5] = getVoltage( 5 );
      // Slot 6 is forced to 0.0, so against its dummy limits of -1000 and 1000 it is judged in
      // range on both sides and never causes a transition.
      newVoltages[6] = 0.0f; // no Volatage[6]
      newVoltages[7] = getVoltage( 7 );

      // The old values must be read before the setters below overwrite them, for the same reason
      // as the temperature and fan readings.
      oldVoltages[0] = getVoltVtt();
      oldVoltages[1] = getVoltCpuCore();
      oldVoltages[2] = getVoltVcc3();
      oldVoltages[3] = getVoltVcc5();
      oldVoltages[4] = getVoltPos12();
      oldVoltages[5] = getVoltNeg12();
      // Slot 6 gets 0.0 on the old side as well, which keeps its two verdicts equal.
      oldVoltages[6] = 0.0f; // no Volatage[6]
      oldVoltages[7] = getVoltVsb5();
      // Stores the new readings so the next poll can read them back as oldVoltages.
      setVoltVtt( newVoltages[0] );
      setVoltCpuCore( newVoltages[1] );
      setVoltVcc3( newVoltages[2] );
      setVoltVcc5( newVoltages[3] );
      setVoltPos12( newVoltages[4] );
      setVoltNeg12( newVoltages[5] );
      //voltage[6] unused
      setVoltVsb5( newVoltages[7] );

      // Must run after both newVoltages and oldVoltages are filled. It reloads the limits and sets
      // nowVoltOk, lastVoltOk and voltStatus for all eight slots.
      getVoltStat();  // get new voltage status
      // Covers all eight slots, including slot 6, whose verdicts are always equal and so never
      // reach the switch.
      for ( int i = 0; i < 8; i++ )
      {
        // Every slot's status line is traced on every poll, whether or not it changed.
        log.trace( voltStatus[i] );
        // As with the fans, an event fires only when the verdict differs from the verdict on the
        // stored value.
        if ( nowVoltOk[i] != lastVoltOk[i] )
        {
          if ( nowVoltOk[i] )
          {
            log.trace( voltDesc[i] + " = " + newVoltages[i] + " OK" );
            BPlatformServiceAlarmRecord record;
            // Maps the array index to its support/proxy pair. There is no case for 6, which the
            // default leaves as a no-op.
            switch ( i )
            {
              case 0:
                record = getVoltageVttAlarmSupport().makeToNormal();
                getVoltageVttAlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 1:
                record = getVoltageCpuCoreAlarmSupport().makeToNormal();
                getVoltageCpuCoreAlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 2:
                record = getVoltageVcc3AlarmSupport().makeToNormal();
                getVoltageVcc3AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 3:
                record = getVoltageVcc5AlarmSupport().makeToNormal();
                getVoltageVcc5AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 4:
                record = getVoltagePos12AlarmSupport().makeToNormal();
                getVoltagePos12AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 5:
                record = getVoltageNeg12AlarmSupport().makeToNormal();
                getVoltageNeg12AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 7:
                record = getVoltageVsb5AlarmSupport().makeToNormal();
                getVoltageVsb5AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              // Reached only for index 6, which the transition check above already excludes.
              default:
            }
          }
          else // must be a range failure
          {
            log.trace( voltDesc[i] + " = " + newVoltages[i] + " FAILED" );
            BPlatformServiceAlarmRecord record;
            // The same index-to-pair mapping as the to-normal switch, building fault records
            // instead.
            switch ( i )
            {
              case 0:
                record = getVoltageVttAlarmSupport().makeNewFaultAlarm();
                getVoltageVttAlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 1:
                record = getVoltageCpuCoreAlarmSupport().makeNewFaultAlarm();
                getVoltageCpuCoreAlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 2:
                record = getVoltageVcc3AlarmSupport().makeNewFaultAlarm();
                getVoltageVcc3AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 3:
                record = getVoltageVcc5AlarmSupport().makeNewFaultAlarm();
                getVoltageVcc5AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 4:
                record = getVoltagePos12AlarmSupport().makeNewFaultAlarm();
                getVoltagePos12AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 5:
                record = getVoltageNeg12AlarmSupport().makeNewFaultAlarm();
                getVoltageNeg12AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              case 7:
                record = getVoltageVsb5AlarmSupport().makeNewFaultAlarm();
                getVoltageVsb5AlarmProxy().firePlatformServiceAlarmEvent( record );
                break;
              default:
            }
          }
        }
      }
    }
    catch ( Exception e )
    {
    }
  }

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  private final void getVoltStat()
  {
    // If a limit getter throws, the remaining slots keep their values from the previous poll (zero
    // before the first one), and the judging below goes ahead with those values.
    try
    {
      voltHiLimits[0] = getVoltVttHi();
      voltHiLimits[1] = getVoltCpuCoreHi();
      voltHiLimits[2] = getVoltVcc3Hi();
      voltHiLimits[3] = getVoltVcc5Hi();
      voltHiLimits[4] = getVoltPos12Hi();
      voltHiLimits[5] = getVoltNeg12Hi();
      // Wide dummy limits for the placeholder slot 6, so its 0.0 readings fall inside the window.
      voltHiLimits[6] = 1000.0f;      //dummy
      voltHiLimits[7] = getVoltVsb5Hi();
      voltLoLimits[0] = getVoltVttLo();
      voltLoLimits[1] = getVoltCpuCoreLo();
      voltLoLimits[2] = getVoltVcc3Lo();
      voltLoLimits[3] = getVoltVcc5Lo();
      voltLoLimits[4] = getVoltPos12Lo();
      voltLoLimits[5] = getVoltNeg12Lo();
      voltLoLimits[6] = -1000.0f; //dummy
      voltLoLimits[7] = getVoltVsb5Lo();
    }
    catch ( Exception e ) {}

    // The dump is built only when trace is on, so the string work is skipped otherwise.
    if ( log.isTraceOn() )
    {
      StringBuffer buffer = new StringBuffer();
      for ( int i = 0; i < 8; i++ )
      {
        // One line per slot: a vtt reading of 1.2 with default limits prints as "  0:
        // 1.2[1.1,1.3]".
        buffer.append( "  " + i + ": " + newVoltages[i] + '[' + voltLoLimits[i] + ',' + voltHiLimits[i] + "]\n" );
      }
      log.trace( buffer.toString() );
    }

    for ( int i = 0; i < 8; i++ )
    {
      // Puts a reversed pair in order. With the neg12 defaults (Hi -14.40, Lo -9.60), Hi becomes
      // -9.60 and Lo becomes -14.40. Without the swap, every neg12 reading would be judged out of
      // range.
      if ( voltHiLimits[i] < voltLoLimits[i] )
      { // Should never happen but who knows...
        float tmp = voltHiLimits[i];
        voltHiLimits[i] = voltLoLimits[i];
        voltLoLimits[i] = tmp;
      }

      // The window is inclusive: a vcc3 reading of exactly 2.97 passes, while 2.96 or 3.64 fails.
      if ( (newVoltages[i] > voltHiLimits[i]) || (newVoltages[i] < voltLoLimits[i]) )
      {
        nowVoltOk[i] = false;
        // This message is traced by the poll loop; it does not go into alarm records.
        voltStatus[i] =
          "Voltage " + voltDesc[i] + " = " + newVoltages[i] +
          " is out of range" + " [" + voltLoLimits[i] + ',' + voltHiLimits[i] + ']';

      }
      else
      {
        nowVoltOk[i] = true;
        voltStatus[i] =
          "Voltage " + voltDesc[i] + " = " + newVoltages[i] +
          " is in range" + " [" + voltLoLimits[i] + ',' + voltHiLimits[i] + ']';
      }

      // The old value is judged against the same swapped, current limits as the new one, so the
      // transition check compares like with like.
      if ( (oldVoltages[i] > voltHiLimits[i]) || (oldVoltages[i] < voltLoLimits[i]) )
      {
        lastVoltOk[i] = false;
      }
      else
      {
        lastVoltOk[i] = true;
      }
    }
  }   // private void getVoltStat()

  /**
   * Numbers the slots from 1, so array slot 0 prints as "1:" and the placeholder slot 6 prints as
   * "7:" with its 0.0. For example, a vtt reading of 1.2 gives the line "1:1.2".
   */
  private final String allVoltsToString()
  {
    // Reads only newVoltages, so it reflects the most recent poll.
    StringBuffer buffer = new StringBuffer();
    buffer.append( "1:" + newVoltages[0] + '\n' );
    buffer.append( "2:" + newVoltages[1] + '\n' );
    buffer.append( "3:" + newVoltages[2] + '\n' );
    buffer.append( "4:" + newVoltages[3] + '\n' );
    buffer.append( "5:" + newVoltages[4] + '\n' );
    buffer.append( "6:" + newVoltages[5] + '\n' );
    buffer.append( "7:" + newVoltages[6] + '\n' );
    buffer.append( "8:" + newVoltages[7] + '\n' );

    return buffer.toString();
  }

////////////////////////////////////////////////////////////////
// BPlatformService
////////////////////////////////////////////////////////////////

  /**
   * Loads the native libraries.
   */
  protected abstract void loadLibraries();

  /**
   * Opens the hardware monitor driver and returns its handle.
   */
  public abstract int open();

  /**
   * Closes the hardware monitor driver.
   */
  public abstract void close();

  /**
   * Returns the status of opening the driver; LOAD_FAILED means the
   * native driver could not be loaded.
   */
  public abstract int driverOpenCode();

  /**
   * Returns the cpu temperature in Celsius.
   */
  public abstract int getCpuTemperature();

  /**
   * Use this to get the cpu and system fan speed.
   *
   * @param tacho which fan to poll.
   *              <ul>
   *              <li>0 = Cpu Fan Speed
   *              <li>1 = System Fan Speed
   *              </ul>
   */
  public abstract float getFanSpd( int tacho );

  /**
   * Returns the cpu fan speed.
   */
  public float getCpuFanSpd() { return getFanSpd( 0 ); }

  /**
   * Returns the system fan speed.
   */
  public float getSysFanSpd() { return getFanSpd( 1 ); }

  /**
   * Returns a voltage based on the index.
   *
   * @param index which voltage to read
   *              <ul>
   *              <li> 0    vtt
   *              <li> 1    cpuCore
   *              <li> 2    vcc3
   *              <li> 3    vcc5
   *              <li> 4    pos12
   *              <li> 5    neg12
   *              <li> 6    unused
   *              <li> 7    vsb5
   *              </ul>
   */
  public abstract float getVoltage( int index );

  /**
   * Get the platform service type
   */
  public Type[] getServiceTypes() { return new Type[] { TYPE }; }

////////////////////////////////////////////////////////////////
// alarms
////////////////////////////////////////////////////////////////

  /**
   * Register the given listener with every alarm proxy.
   *
   * @see #removePlatformServiceAlarmListener(PlatformServiceAlarmListener)
   */
  public void addPlatformServiceAlarmListener( PlatformServiceAlarmListener l )
  {
    // The one listener is added to each of the ten proxies, so it receives temperature, fan and
    // voltage events alike.
    getVoltageVttAlarmProxy().addPlatformServiceAlarmListener( l );
    getVoltageCpuCoreAlarmProxy().addPlatformServiceAlarmListener( l );
    getVoltageVcc3AlarmProxy().addPlatformServiceAlarmListener( l );
    getVoltageVcc5AlarmProxy().addPlatformServiceAlarmListener( l );
    getVoltagePos12AlarmProxy().addPlatformServiceAlarmListener( l );
    getVoltageNeg12AlarmProxy().addPlatformServiceAlarmListener( l );
    getVoltageVsb5AlarmProxy().addPlatformServiceAlarmListener( l );
    getCpuFanAlarmProxy().addPlatformServiceAlarmListener( l );
    getSysFanAlarmProxy().addPlatformServiceAlarmListener( l );
    getTemperatureAlarmProxy().addPlatformServiceAlarmListener( l );
  }

  /**
   * Remove a listener from every alarm proxy.
   *
   * @see #addPlatformServiceAlarmListener(PlatformServiceAlarmListener)
   */
  public void removePlatformServiceAlarmListener( PlatformServiceAlarmListener l )
  {
    // Mirrors the add above, removing the listener from the same ten proxies.
    getVoltageVttAlarmProxy().removePlatformServiceAlarmListener( l );
    getVoltageCpuCoreAlarmProxy().removePlatformServiceAlarmListener( l );
    getVoltageVcc3AlarmProxy().removePlatformServiceAlarmListener( l );
    getVoltageVcc5AlarmProxy().removePlatformServiceAlarmListener( l );
    getVoltagePos12AlarmProxy().removePlatformServiceAlarmListener( l );
    getVoltageNeg12AlarmProxy().removePlatformServiceAlarmListener( l );
    getVoltageVsb5AlarmProxy().removePlatformServiceAlarmListener( l );
    getCpuFanAlarmProxy().removePlatformServiceAlarmListener( l );
    getSysFanAlarmProxy().removePlatformServiceAlarmListener( l );
    getTemperatureAlarmProxy().removePlatformServiceAlarmListener( l );
  }


  /**
   * Not supported; alarms are fired through the alarm proxies from
   * doSysmonTimerExpired().
   *
   * @see #addPlatformServiceAlarmListener(PlatformServiceAlarmListener)
   * @see #removePlatformServiceAlarmListener(PlatformServiceAlarmListener)
   */
  public void firePlatformServiceAlarmEvent( BPlatformServiceAlarmRecord record )
  {
    // Events reach listeners only through the proxies, which the poll fires.
    throw new IllegalStateException(); // "do not call this method directly"
  }

  /**
   * Not supported; alarms are fired through the alarm proxies from
   * doSysmonTimerExpired().
   *
   * @see #addPlatformServiceAlarmListener(PlatformServiceAlarmListener)
   * @see #removePlatformServiceAlarmListener(PlatformServiceAlarmListener)
   */
  public BBoolean ackAlarm( BPlatformServiceAlarmRecord record )
  {
    // Acknowledgement is not available on the service itself; any call here throws.
    throw new IllegalStateException(); // "do not call this method directly"
  }

/////////////////////////////////////////////////////////////////
// alarms support initters
////////////////////////////////////////////////////////////////

  static BPlatformAlarmSupport initVttVoltageAlarmSupport()
  {
    // Called from a static property initializer, so it runs once, during class initialization.
    // Each initter returns a new support, so no two properties share one.
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    // The texts are BFormat patterns that take their wording from the platSysmonNx lexicon.
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltageVttFail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltageVttPassed)%" ) );
    // The single alarmType entry lets a receiver tell which reading raised the alarm. Here it is
    // "vtt".
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_VTT ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same layout as the vtt initter, with cpuCore texts and type.
   */
  static BPlatformAlarmSupport initCpuCoreVoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltageCpuCoreFail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltageCpuCorePassed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_CPU_CORE ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same layout, with vcc3 texts and type.
   */
  static BPlatformAlarmSupport initVcc3VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltageVcc3Fail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltageVcc3Passed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_VCC3 ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same layout, with vcc5 texts and type.
   */
  static BPlatformAlarmSupport initVcc5VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltageVcc5Fail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltageVcc5Passed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_VCC5 ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same layout, with pos12 texts and type.
   */
  static BPlatformAlarmSupport initPos12VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltagePos12Fail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltagePos12Passed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_POS12 ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same layout, with neg12 texts and type.
   */
  static BPlatformAlarmSupport initNeg12VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltageNeg12Fail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltageNeg12Passed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_NEG12 ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same layout, with vsb5 texts and type.
   */
  static BPlatformAlarmSupport initVsb5VoltageAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:voltageVsb5Fail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:voltageVsb5Passed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_VOLTAGE_VSB5 ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * The fan and temperature initters also set a source name format that takes the parent's display
   * name; the voltage initters do not.
   */
  static BPlatformAlarmSupport initCpuFanAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    // The format is given as a BFormat pattern.
    support.setSourceName( BFormat.make( "%parent.displayName%" ) );
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:cpuFanFail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:cpuFanPassed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_CPU_FAN ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same as the CPU fan initter, with sysFan texts and type.
   */
  static BPlatformAlarmSupport initSysFanAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setSourceName( BFormat.make( "%parent.displayName%" ) );
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:sysFanFail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:sysFanPassed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_SYS_FAN ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

  /**
   * Same pattern, with temperature texts and type.
   */
  static BPlatformAlarmSupport initTemperatureAlarmSupport()
  {
    BPlatformAlarmSupport support = new BPlatformAlarmSupport();
    support.setSourceName( BFormat.make( "%parent.displayName%" ) );
    support.setToFaultText( BFormat.make( "%lexicon(platSysmonNx:temperatureFail)%" ) );
    support.setToNormalText( BFormat.make( "%lexicon(platSysmonNx:temperaturePassed)%" ) );
    HashMap map = new HashMap();
    map.put( "alarmType", BString.make( ALARM_TYPE_TEMPERATURE ) );
    support.setMetaData( BFacets.make( map ) );
    return support;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
//@formatter:off
public static final Type TYPE = Sys.loadType(BHardwareMonitorNxPlatformService.class);
/**
 * One static icon shared by every instance and returned by getIcon.
 */
private static final BIcon icon = BIcon.std("connection.png");
public BIcon getIcon() { return icon; }

  //@formatter:on
  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

////////////////////////////////////////////////////////////////
// Logging
////////////////////////////////////////////////////////////////

  public static Log log = Log.getLog( "sysmon" );

////////////////////////////////////////////////////////////////
// Initializing methods
////////////////////////////////////////////////////////////////

  private final void initFields()
  {
    // firstTime starts as true and is cleared only by a temperature transition.
    firstTime = true;

    // The length of 8 must match the literal bound of 8 in the poll and getVoltStat loops and the
    // getVoltage indices 0 to 7; a shorter array would throw there.
    int size = 8;
    lastVoltOk = new boolean[size];
    nowVoltOk = new boolean[size];
    newVoltages = new float[size];
    oldVoltages = new float[size];
    // The order follows the getVoltage indices. Entry 3 is the label "vcc", and entry 6 is
    // "unused" for the placeholder slot.
    voltDesc = new String[]{
      ALARM_TYPE_VOLTAGE_VTT,
      ALARM_TYPE_VOLTAGE_CPU_CORE,
      ALARM_TYPE_VOLTAGE_VCC3,
      "vcc",
      ALARM_TYPE_VOLTAGE_POS12,
      ALARM_TYPE_VOLTAGE_NEG12,
      "unused",
      ALARM_TYPE_VOLTAGE_VSB5
    };
    // Every slot reads "ok" until getVoltStat first overwrites it.
    voltStatus = new String[]{"ok", "ok", "ok", "ok", "ok", "ok", "ok", "ok"};
    // The limit arrays start as zeros. They hold real values only after getVoltStat has read the
    // properties.
    voltHiLimits = new float[size];
    voltLoLimits = new float[size];

    // Allocated with an initial capacity of 1.
    alarmListeners = new Vector( 1 );
  }

  /**
   * initFields runs first so the arrays exist before any poll can use them.
   */
  public BHardwareMonitorNxPlatformService()
  {
    initFields();
    // The description text comes from the module lexicon key
    // HardwareMonitorNxPlatformService.description.
    setPlatformServiceDescription( getLexicon().getText( "HardwareMonitorNxPlatformService.description" ) );
  }
}
