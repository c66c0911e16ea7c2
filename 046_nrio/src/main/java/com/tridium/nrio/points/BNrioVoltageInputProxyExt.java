/*
 * Reads one universal input of a 16-point module as a 0 - 10 V DC value for a numeric point,
 * read-only. ioValueChanged takes the raw count for this instance from the module's io status,
 * scales it to volts and reports it with readOk. readFail is reported instead for a wrong input
 * type, for an instance outside 1 to the status's maximum, or when the read throws.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

public class BNrioVoltageInputProxyExt
   extends BUiProxyExt  {
  
  public BNrioVoltageInputProxyExt(){}

/////////////////////////////////////////////////////////////////
//  Property
/////////////////////////////////////////////////////////////////

  public static final Property uiType = newProperty(Flags.READONLY, BUniversalInputTypeEnum.ai_0to10_vdc, null);

    /**
     * Integer facets carrying the volt unit, read-only.
     */
    public static final Property deviceFacets = newProperty(Flags.READONLY, BFacets.makeInt(UnitDatabase.getUnit("volt")));


/////////////////////////////////////////////////////////////////
//  Type
/////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioVoltageInputProxyExt.class);

  @Override
  public BReadWriteMode getMode() {return BReadWriteMode.readonly;}

  /**
   * @return true if the parent is legal for the super class and is a BNumericPoint
   */
  @Override
  public boolean isParentLegal(BComponent c) {
    if (super.isParentLegal(c) && (c instanceof BNumericPoint))
      return true;
    else
      return false;
  }




/**
 * Decoding runs only when the input type ordinal is 5 and the instance lies between 1 and the
 * status's highest universal input instance.
 */
public void ioValueChanged()
{


  BINrioIoStatus status  = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
  int max = status.getMaxUiInstance();

  // scale the 12-bit raw reading to 0 - 10 volts
  if ((getUiType().getOrdinal() != 5) || (getInstance() < 1) || (getInstance() > max))
    readFail("readFail.invalidInstanceOrData");
  else {
    try{
      int dat = status.getAi(getInstance());
      // ohm holds volts: a raw 2048 gives 20480 / 4095, about 5.0 V, and 4095 gives 10.0 V.
      float ohm = (dat * 10.0f) / (float) 0x0fff;
      // Negative counts clamp to 0; there is no upper clamp.
      if(ohm < 0.0f)ohm = 0.0f;
      readOk(new BStatusNumeric(ohm));
    } catch(Exception e){
      // Any exception from the read is reported with its message.
      readFail(e.getMessage());
    }
  }
}

// Loads a class by name; unless array is set, returns the component type of the named array class.

static Class classForName(String className, boolean array)
  {
    try{
      Class  clz = Class.forName(className);
      if(!array) clz = clz.getComponentType();
      return clz;
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


}
