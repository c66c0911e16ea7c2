/*
 * Holds three EWF overlay attributes as component properties: an enable state and a boot command,
 * both defaulting to unknown, and RAM usage, defaulting to 0.0. Each getter and setter reads or
 * writes its slot through the component's property get and set calls. The three-argument
 * constructor fills all of them through those setters.
 */
package com.tridium.platform.ewf;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEwfOverlayAttributes
 */
  public class BEwfOverlayAttributes
  extends BComponent
{

//region Property "enableState"
  
  public static final Property enableState = newProperty(3, BEwfEnableState.unknown, null);
  
  public BEwfEnableState getEnableState() { return (BEwfEnableState)get(enableState); }
  
  public void setEnableState(BEwfEnableState v) { set(enableState, v, null); }
  
//endregion Property "enableState"

//region Property "bootCommand"
  
  public static final Property bootCommand = newProperty(3, BEwfBootCommand.unknown, null);
  
  public BEwfBootCommand getBootCommand() { return (BEwfBootCommand)get(bootCommand); }
  
  public void setBootCommand(BEwfBootCommand v) { set(bootCommand, v, null); }
  
//endregion Property "bootCommand"

//region Property "ramUsage"
  
  public static final Property ramUsage = newProperty(3, 0.0, BFacets.makeNumeric(3));
  
  /**
   * RAM usage is stored as a plain double, and its property carries facets built by
   * BFacets.makeNumeric(3).
   */
  public double getRamUsage() { return getDouble(ramUsage); }
  
  public void setRamUsage(double v) { setDouble(ramUsage, v, null); }
  
//endregion Property "ramUsage"

//region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * getType returns this registered type.
   */
  public static final Type TYPE = Sys.loadType(BEwfOverlayAttributes.class);

//endregion Type

//region Constructors

  public BEwfOverlayAttributes() {}

  /**
   * Goes through the setters instead of assigning fields, so each value is written through the
   * normal property set path.
   */
  public BEwfOverlayAttributes(BEwfEnableState enableState, BEwfBootCommand bootCommand, double ramUsage)
  {
    setEnableState(enableState);
    setBootCommand(bootCommand);
    setRamUsage(ramUsage);
  }

//endregion Constructors
}
