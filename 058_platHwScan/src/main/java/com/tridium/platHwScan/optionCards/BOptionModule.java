package com.tridium.platHwScan.optionCards;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOptionModule is an option card declared as an optionModule in the card files.
 *
 */

public class BOptionModule extends BOptionCard {
  /**
   * Differs from BOptionCard only in its type, which lets card files declare module entries
   * through the optionModule element.
   */
  public static final Type TYPE = Sys.loadType(BOptionModule.class);

  public Type getType() { return TYPE; }

}
