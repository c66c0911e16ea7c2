package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonWattStopperChannelOccupancyStateEnum.java
 * 
 *  This class represents a frozen enumeration.
 */
public final class BLonWattStopperChannelOccupancyStateEnum extends BFrozenEnum
{
  public final Type getType() { return TYPE; }

//////////////////////////////////////
//  EnumValues
//////////////////////////////////////

  public static final int DISABLED = 0;
  /**
   * Ordinal 1 has no constant; make(int) maps it to disabled so a raw value of 1 never reaches the
   * range lookup.
   */
  public static final int UNOCCUPIED = 2;
  public static final int OCCUPIED = 3;
  
//////////////////////////////////////
//  Frozen Enums
//////////////////////////////////////
  
  public static final BLonWattStopperChannelOccupancyStateEnum disabled = new BLonWattStopperChannelOccupancyStateEnum(DISABLED);
  public static final BLonWattStopperChannelOccupancyStateEnum unoccupied = new BLonWattStopperChannelOccupancyStateEnum(UNOCCUPIED);
  public static final BLonWattStopperChannelOccupancyStateEnum occupied = new BLonWattStopperChannelOccupancyStateEnum(OCCUPIED);

  /**
   * Factory method to create the BLonWattStopperChannelOccupancyStateEnum using the int ordinal 
   * @param oridinal
   * @return BLonWattStopperChannelOccupancyStateEnum
   */
  public static final BLonWattStopperChannelOccupancyStateEnum make(int oridinal)
  {
    if( oridinal == 1 ) // value 1 is also treated as disabled
      return disabled;
    
    // Only 0, 2 and 3 are in the range, so any other ordinal besides 1 is left to the range's own
    // handling of an unknown value.
    return (BLonWattStopperChannelOccupancyStateEnum)disabled.getRange().get(oridinal);
  }
  
  /**
   * Factory method to create the BLonWattStopperChannelOccupancyStateEnum using the String name
   * @param name
   * @return BLonWattStopperChannelOccupancyStateEnum
   */
  public static final BLonWattStopperChannelOccupancyStateEnum make(String name)
  {
    // The name must match a constant's field name, such as "unoccupied"; the lookup goes through
    // the shared range of the frozen constants.
    return (BLonWattStopperChannelOccupancyStateEnum)disabled.getRange().get(name);
  }
  
  /**
   * Private Constructor
   */
   private BLonWattStopperChannelOccupancyStateEnum(int ordinal)
   {
      super(ordinal);
   }

  ////////////////////////////////////////////////////////////////
  // Type Info
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE;

  static { TYPE = Sys.loadType(BLonWattStopperChannelOccupancyStateEnum.class); }

}
