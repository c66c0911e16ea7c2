package com.tridium.platdialup;

import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Modem settings for Win32, where the modem is picked from the modems enum, not from a port and
 * baud rate. Its default is BDynamicEnum.DEFAULT, so until a choice is set, no specific modem has
 * been chosen.
 */
public class BWin32Modem
  extends BModem

{

////////////////////////////////////////////////////////////////
// Property "modems"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code modems} property.
   * Which modem to use
   * @see com.tridium.platdialup.BWin32Modem#getModems
   * @see com.tridium.platdialup.BWin32Modem#setModems
   */
  public static final Property modems = newProperty(2, BDynamicEnum.DEFAULT, null);

  /**
   * Get the {@code modems} property.
   * Which modem to use
   * @see com.tridium.platdialup.BWin32Modem#modems
   */
  public BDynamicEnum getModems() { return (BDynamicEnum)get(modems); }

  /**
   * Set the {@code modems} property.
   * Which modem to use
   * @see com.tridium.platdialup.BWin32Modem#modems
   */
  public void setModems(BDynamicEnum v) { set(modems, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * The Type for this class, set once by the static initializer.
   */
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BWin32Modem.class); }

}
