package com.tridium.videoDriver.ui.alarm.monitoring;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * The <code>BAlarmConsoleTypeEnum</code> class is a fixed enum class
 * BFrozenEnums are a fixed number of fixed constant instances. BEnums
 * allow extensibility by having their range declared elsewhere.
 * To create a BEnum:
 * - extend BEnum
 * - add static constants
 * - provide public static final make() method
 * - provide a public static final DEFAULT
 *
 *
 *
 */
public final class BAlarmConsoleTypeEnum
  extends BFrozenEnum
{


    /**
     * Instances are created here, before the int constants below; the constants are compile-time
     * constants, so they are inlined and the order does not matter.
     */
    public final static BAlarmConsoleTypeEnum alarmConsole = new BAlarmConsoleTypeEnum(BAlarmConsoleTypeEnum.ALARM_CONSOLE);
    public final static int ALARM_CONSOLE = 0;

    public final static BAlarmConsoleTypeEnum videoAlarmConsole = new BAlarmConsoleTypeEnum(BAlarmConsoleTypeEnum.VIDEO_ALARM_CONSOLE);
    public final static int VIDEO_ALARM_CONSOLE = 1;



    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmConsoleTypeEnum.class);

  //////////////////////////////////////////////////////////////////
  // Factory Methods
  //////////////////////////////////////////////////////////////////
 
  public final static BAlarmConsoleTypeEnum make(int val)
  {   
    // The false argument means an unknown ordinal is not accepted as a dynamic value; this factory
    // only returns one of the two declared instances.
    return (BAlarmConsoleTypeEnum)alarmConsole.getRange().get(val,false);
  }   
  
  public final static BAlarmConsoleTypeEnum make(String val)
  {   
    return (BAlarmConsoleTypeEnum)alarmConsole.getRange().get(val); 
  }   
    
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/

  private BAlarmConsoleTypeEnum(int ordinal)
  {
    super(ordinal);

  }

  /**
   * The monitor's alarmConsoleType property also defaults to alarmConsole.
   */
  public static final BAlarmConsoleTypeEnum DEFAULT = alarmConsole;


}
