package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonWattStopperOverrideStateEnum.java
 * 
 *  This class represents a frozen enumeration.
 */
public final class BLonWattStopperOverrideStateEnum extends BFrozenEnum
{
  public final Type getType() { return TYPE; }
  
  /**
   * Do Nothing OverrideState
   */
  public static final int DO_NOTHING = 0;
  
  /**
   * Override off OverrideState
   */
  public static final int OFF = 1;
  
  /**
   * Override on OverrideState
   */
  public static final int ON = 3;

  public static final BLonWattStopperOverrideStateEnum doNothing = new BLonWattStopperOverrideStateEnum(DO_NOTHING);
  public static final BLonWattStopperOverrideStateEnum off = new BLonWattStopperOverrideStateEnum(OFF);
  public static final BLonWattStopperOverrideStateEnum on = new BLonWattStopperOverrideStateEnum(ON);
  
  /**
   * Factory method to create the BLonWattStopperOverrideStateEnum using the int ordinal 
   * @param oridinal
   * @return BLonWattStopperOverrideStateEnum
   */
  public static final BLonWattStopperOverrideStateEnum make(int oridinal)
  {
    // This keeps a raw value of 2 from failing the range lookup; it is read as doNothing, not as
    // on or off.
    if( oridinal == 2 ) // value 2 is also treated as do nothing
      return doNothing;
    
    // Only 0, 1 and 3 are defined, so any other value depends on how the range treats an unknown
    // ordinal.
    return (BLonWattStopperOverrideStateEnum)doNothing.getRange().get(oridinal);
  }
 
  /**
   * Factory method to create the BLonWattStopperOverrideStateEnum using the String name
   * @param name
   * @return BLonWattStopperOverrideStateEnum
   */
  public static final BLonWattStopperOverrideStateEnum make(String name)
  {
    // The name lookup accepts only the field names doNothing, off and on; it does not remap 2.
    return (BLonWattStopperOverrideStateEnum)doNothing.getRange().get(name);
  }
  
  /**
   * Private Constructor
   */
  private BLonWattStopperOverrideStateEnum(int ordinal)
  {
    super(ordinal);
  }
  
  ////////////////////////////////////////////////////////////////
  // Type Info
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE;
  
  static { TYPE = Sys.loadType(BLonWattStopperOverrideStateEnum.class); }
  
}
