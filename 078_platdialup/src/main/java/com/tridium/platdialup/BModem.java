/*
 * Base struct for modem settings with no properties of its own; BQnxModem and BWin32Modem extend
 * it with theirs.
 */
package com.tridium.platdialup;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BModem
  extends BStruct

{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  /**
   * Set once by the static block below; getType returns it.
   */
  public static final Type TYPE;
  static { TYPE = Sys.loadType(BModem.class); }

}
