package com.tridium.videoDriver.ui.alarm.monitoring;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *
 * The <code>BAlarmDialogScaleFactorEnum</code> class is a fixed enum class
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
public final class BAlarmDialogScaleFactorEnum extends BFrozenEnum
{
    /**
     * Ordinals are percentages, not positions: they run 60 to 100 in steps of 5, and openDialog
     * divides the ordinal by 100 to get the scale factor.
     */
    public final static BAlarmDialogScaleFactorEnum sixty = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.SIXTY);
    public final static int SIXTY = 60;

    public final static BAlarmDialogScaleFactorEnum sixtyFive = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.SIXTY_FIVE);
    public final static int SIXTY_FIVE = 65;

    public final static BAlarmDialogScaleFactorEnum seventy = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.SEVENTY);
    public final static int SEVENTY = 70;

    public final static BAlarmDialogScaleFactorEnum seventyFive = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.SEVENTY_FIVE);
    public final static int SEVENTY_FIVE = 75;

    public final static BAlarmDialogScaleFactorEnum eighty = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.EIGHTY);
    public final static int EIGHTY = 80;

    public final static BAlarmDialogScaleFactorEnum eightyFive = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.EIGHTY_FIVE);
    public final static int EIGHTY_FIVE = 85;

    public final static BAlarmDialogScaleFactorEnum ninety = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.NINETY);
    public final static int NINETY = 90;

    public final static BAlarmDialogScaleFactorEnum ninetyFive = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.NINETY_FIVE);
    public final static int NINETY_FIVE = 95;

    /**
     * 100 is the largest value, so a scaled dialog never starts out larger than the screen height.
     */
    public final static BAlarmDialogScaleFactorEnum hundred = new BAlarmDialogScaleFactorEnum(BAlarmDialogScaleFactorEnum.HUNDRED);
    public final static int HUNDRED = 100;



    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
 
  //////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  
  @Override
  public final Type getType() { return TYPE; }
  public static final Type TYPE =
    Sys.loadType(BAlarmDialogScaleFactorEnum.class);

  //////////////////////////////////////////////////////////////////
  // Factory Methods
  //////////////////////////////////////////////////////////////////
 
  public final static BAlarmDialogScaleFactorEnum make(int val)  
  {
    // Lookup is by ordinal value, so make(70) returns seventy, while make(2) matches no declared
    // instance.
    return (BAlarmDialogScaleFactorEnum)sixty.getRange().get(val,false);
  }
  
  public final static BAlarmDialogScaleFactorEnum make(String val)
  {
    // The string form takes the tag name such as "seventy", not the numeric percentage.
    return (BAlarmDialogScaleFactorEnum)sixty.getRange().get(val);
  }

    
/*+ ------------ END BAJA AUTO GENERATED CODE ------------ +*/
  
  private BAlarmDialogScaleFactorEnum(int ordinal)
  {
    super(ordinal);
  }
}
