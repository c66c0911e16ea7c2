package com.tridium.lonWattStopper.enums;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public final class BLonWattStopperChannelStateEnum extends BFrozenEnum
{
  public final Type getType() { return TYPE; }
    
  /**
   * the block channel state is not programmed
   */
  public static final int NOT_PROGRAMMED = 0;
  
  /**
   * the block channel state is all on
   */
  public static final int ALL_ON = 8;
  
  /**
   * the block channel state is all off
   */
  public static final int ALL_OFF = 9;
  
  /**
   * the block channel state is mixed, cannot determine inidividual state
   */
  public static final int MIXED = 10;
  
  /**
   * the block is blinking at set state
   */
  public static final int BLINK = 12;
  
  public static final BLonWattStopperChannelStateEnum notProgrammed = new BLonWattStopperChannelStateEnum(NOT_PROGRAMMED);
  public static final BLonWattStopperChannelStateEnum allOn = new BLonWattStopperChannelStateEnum(ALL_ON);
  public static final BLonWattStopperChannelStateEnum allOff = new BLonWattStopperChannelStateEnum(ALL_OFF);
  public static final BLonWattStopperChannelStateEnum mixed = new BLonWattStopperChannelStateEnum(MIXED);
  public static final BLonWattStopperChannelStateEnum blink = new BLonWattStopperChannelStateEnum(BLINK);
  
  /**
   * Factory method to create the BLonWattStopperChannelStateEnum using the int ordinal 
   * @param oridinal
   * @return BLonWattStopperChannelStateEnum
   */
  public static final BLonWattStopperChannelStateEnum make(int oridinal)
  {
    // Ordinals are decoded as bit flags, not looked up: bit 8 marks a programmed channel, and
    // without it every other bit is ignored. For example, 4 gives notProgrammed even though the
    // blink bit is set.
    if( (oridinal & 8) == 0 ) //state not programmed
      return notProgrammed;
    
    // Flags are tested in priority order blink, mixed, off. For example, 15 (8|4|2|1) gives blink
    // and 11 (8|2|1) gives mixed.
    if( (oridinal & 4) > 0 ) //blink is set
      return blink;
    
    if( (oridinal & 2) > 0 ) //mixed is set
      return mixed;

    if( (oridinal & 1) > 0 ) //off is set
      return allOff;
    
    // A value of 8 or 24 lands here, since only bits 1, 2 and 4 are checked after bit 8. Because
    // of this decoding, make(ALL_ON) returns allOn but make(MIXED) returns mixed only because 10
    // carries bit 2.
    return allOn; // no state bits are set return on
  }
  
  /**
   * Factory method to create the BLonWattStopperChannelStateEnum using the String name
   * @param name
   * @return BLonWattStopperChannelStateEnum
   */
  public static final BLonWattStopperChannelStateEnum make(String name)
  {
    // Unlike make(int), the name lookup does no bit decoding and accepts only the five constant
    // names.
    return (BLonWattStopperChannelStateEnum)notProgrammed.getRange().get(name);
  }

  /**
   * Private Constructor
   */
   private BLonWattStopperChannelStateEnum(int ordinal)
   {
      super(ordinal);
   }

  ////////////////////////////////////////////////////////////////
  // Type Info
  ////////////////////////////////////////////////////////////////
 public static final Type TYPE;

 static { TYPE = Sys.loadType(BLonWattStopperChannelStateEnum.class); }

}
