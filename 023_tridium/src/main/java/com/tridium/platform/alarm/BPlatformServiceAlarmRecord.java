package com.tridium.platform.alarm;

import javax.baja.naming.BOrd;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BUuid;

/**
 * A Struct used to store a single alarm record.
 */
public class BPlatformServiceAlarmRecord
  extends BStruct
{

  /**
   * The alarm identifier (System-wide unique)
   */
  public static final Property uuid = newProperty(0, BUuid.make(), null);
  /**
   * The property default is made once at class load, so each constructor replaces it with a fresh
   * BUuid to keep records distinct.
   */
  public BUuid getUuid() { return (BUuid)get(uuid); }
  public void setUuid(BUuid newUuid) { set(uuid, newUuid, null); }

  /**
   * The Ord of the source that generated the alarm
   */
  public static final Property source = newProperty(0, BOrd.DEFAULT, null);
  public BOrd getSource() { return (BOrd)get(source); }
  public void setSource(BOrd newSource) { set(source, newSource, null); }

  /**
   * The AlarmClass for this alarm
   */
  public static final Property alarmClass = newProperty(0, "defaultAlarmClass", null);
  /**
   * Stored as a plain string name, not a reference to an alarm class object.
   */
  public String getAlarmClass() { return getString(alarmClass); }
  public void setAlarmClass(String alarmClassName) { setString(alarmClass, alarmClassName, null); }

  /**
   * The state of the source.
   *
   * @see BPlatformServiceSourceState
   */
  public static final Property sourceState = newProperty(0, BPlatformServiceSourceState.offnormal, null);
  public BPlatformServiceSourceState getSourceState() { return (BPlatformServiceSourceState)get(sourceState); }
  public void setSourceState(BPlatformServiceSourceState newSourceState) { set(sourceState, newSourceState, null); }
  
  /**
   * The alarm timestamp. The timestamp is when the alarm was generated
   */
  public static final Property timestamp = newProperty(0, BAbsTime.NULL, null);
  /**
   * BAbsTime.NULL until set; only the four-argument constructor stamps the current time.
   */
  public BAbsTime getTimestamp() { return (BAbsTime)get(timestamp); }
  public void setTimestamp(BAbsTime newTimestamp) { set(timestamp, newTimestamp, null); }
  
  /**
   * Additional data facets for this alarm.
   */
  public static final Property alarmData = newProperty(0, BFacets.DEFAULT, null);
  public BFacets getAlarmData() { return (BFacets)get(alarmData); }
  public void setAlarmData(BFacets newAlarmData) { set(alarmData, newAlarmData, null); }

  /**
   * @return the type for instances of BPlatformServiceAlarmRecord.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPlatformServiceAlarmRecord.class);

  /**
   * Default constructor.
   */
  public BPlatformServiceAlarmRecord()
  {
    // Without this every default-constructed record would share the property's default uuid.
    setUuid(BUuid.make());
  }
  
  /**
   * Constructor which sets-up the struct properties
   * appropriately.
   */
  public BPlatformServiceAlarmRecord(BOrd source,
                                     String alarmClass,
                                     BPlatformServiceSourceState sourceState,
                                     BFacets alarmData)
  {
    setUuid(BUuid.make());
    setSource(source);
    setAlarmClass(alarmClass);
    setSourceState(sourceState);
    // The timestamp records construction time, not when the source changed state.
    setTimestamp(BAbsTime.now());
    setAlarmData(alarmData);
  }
}
