package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonWattStopperRelayStateEnum.java
 * 
 *  This class represents a frozen enumeration.
 */
public final class BLonWattStopperRelayStateEnum extends BFrozenEnum
{
  public final Type getType() { return TYPE; }

  /**
   * Relay off
   */
  public static final int OFF = 0;
  
  /**
   * Relay blinking
   */
  public static final int BLINK = 1;
  
  /**
   * Relay on
   */
  public static final int ON = 2;
  
  public static final BLonWattStopperRelayStateEnum off = new BLonWattStopperRelayStateEnum(OFF);
  public static final BLonWattStopperRelayStateEnum blink = new BLonWattStopperRelayStateEnum(BLINK);
  public static final BLonWattStopperRelayStateEnum on = new BLonWattStopperRelayStateEnum(ON);
  
  /**
   * Factory method to create the BLonWattStopperRelayStateEnum using the int ordinal 
   * @param oridinal
   * @return BLonWattStopperRelayStateEnum
   */
  public static final BLonWattStopperRelayStateEnum make(int oridinal)
  {
    // Ordinal 3 has no constant; it is folded into blink, so both 1 and 3 decode as blinking.
    if( oridinal == 3 ) // value 3 is also treated as blink
      return blink;
    
    // Values outside 0 to 3 are left to the range's own handling of an unknown ordinal.
    return (BLonWattStopperRelayStateEnum)off.getRange().get(oridinal);
  }
  
  /**
   * Factory method to create the BLonWattStopperRelayStateEnum using the String name
   * @param name
   * @return BLonWattStopperRelayStateEnum
   */
  public static final BLonWattStopperRelayStateEnum make(String name)
  {
    // The name lookup knows only off, blink and on; there is no name for the value 3.
    return (BLonWattStopperRelayStateEnum)off.getRange().get(name);
  }
  
  /**
   * Private Constructor
   */
  private BLonWattStopperRelayStateEnum(int ordinal)
  {
    super(ordinal);
  }
  
  ////////////////////////////////////////////////////////////////
  // Type Info
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE;
  
  static { TYPE = Sys.loadType(BLonWattStopperRelayStateEnum.class); }
  
}
