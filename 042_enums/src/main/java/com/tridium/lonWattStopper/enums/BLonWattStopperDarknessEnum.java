package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonWattStopperDarknessEnum extends BFrozenEnum
{
  public final Type getType() { return TYPE; }

//////////////////////////////////////
//  EnumValues
//////////////////////////////////////

  public static final int DISABLED = 0;
  /**
   * Ordinal 1 is reserved; make(int) folds it into disabled, so only 0, 2 and 3 exist as
   * constants.
   */
  public static final int NOT_DARK = 2;
  public static final int DARK = 3;
  
  //////////////////////////////////////
  //  Frozen Enums
  //////////////////////////////////////

  public static final BLonWattStopperDarknessEnum disabled = new BLonWattStopperDarknessEnum(DISABLED);
  public static final BLonWattStopperDarknessEnum not_dark = new BLonWattStopperDarknessEnum(NOT_DARK);
  public static final BLonWattStopperDarknessEnum dark = new BLonWattStopperDarknessEnum(DARK);
  
/**
   * Factory method to create the BLonWattStopperDarknessEnum using the int ordinal 
   * @param oridinal
   * @return BLonWattStopperDarknessEnum
   */
  public static final BLonWattStopperDarknessEnum make(int oridinal)
  {
    if( oridinal == 1 ) // value 1 is also treated as disabled
      return disabled;
    
    // Any ordinal other than 0 to 3 goes to the range lookup unchanged, and the range handles the
    // unknown value.
    return (BLonWattStopperDarknessEnum)disabled.getRange().get(oridinal);
  }
  
  /**
   * Factory method to create the BLonWattStopperDarknessEnum using the String name
   * @param name
   * @return BLonWattStopperDarknessEnum
   */
  public static final BLonWattStopperDarknessEnum make(String name)
  {
    // The name must equal a constant field name, such as "not_dark", with the underscore.
    return (BLonWattStopperDarknessEnum)disabled.getRange().get(name);
  }
  
  /**
   * Private Constructor
   */
   private BLonWattStopperDarknessEnum(int ordinal)
   {
      super(ordinal);
   }

  ////////////////////////////////////////////////////////////////
  // Type Info
  ////////////////////////////////////////////////////////////////
  public static final Type TYPE;

  static { TYPE = Sys.loadType(BLonWattStopperDarknessEnum.class); }

}
