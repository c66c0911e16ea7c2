package com.tridium.videoDriver.ui.alarm.monitoring;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * The <code>BAlarmTypeEnum</code> class is a fixed enum class
 * BFrozenEnums are a fixed number of fixed constant instances. BEnums
 * allow extensibility by having their range declared elsewhere.
 * To create a BEnum:
 * - extend BEnum
 * - add static constants
 * - provide public static final make() method
 * - provide a public static final DEFAULT
 *
 * Type of Alarms to Monitor
 *
 */
public final class BAlarmTypeEnum
  extends BFrozenEnum
{

  /**
   * Ordinal 0 is the default; the monitor's alarmTypeToMonitor property starts as allAlarms.
   */
  public final static BAlarmTypeEnum allAlarms = new BAlarmTypeEnum(BAlarmTypeEnum.ALL_ALARMS);
  public final static int ALL_ALARMS = 0;

  public final static BAlarmTypeEnum videoAlarms = new BAlarmTypeEnum(BAlarmTypeEnum.VIDEO_ALARMS);
  /**
   * With videoAlarms set, only records carrying cameraOrd or cameraHandleOrd fire, and only while
   * the video driver is available.
   */
  public final static int VIDEO_ALARMS = 1;


/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmTypeEnum.class);

  //////////////////////////////////////////////////////////////////
  // Factory Methods
  //////////////////////////////////////////////////////////////////
 
  public final static BAlarmTypeEnum make(int val)
  {   
    // Unknown ordinals are not accepted; only the two declared instances can be returned.
    return (BAlarmTypeEnum)allAlarms.getRange().get(val,false);
  }   
  
  public final static BAlarmTypeEnum make(String val)
  {   
    return (BAlarmTypeEnum)allAlarms.getRange().get(val); 
  }   
    
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  private BAlarmTypeEnum(int ordinal)
  {
    super(ordinal);

  }

  public static final BAlarmTypeEnum DEFAULT = allAlarms;


}
