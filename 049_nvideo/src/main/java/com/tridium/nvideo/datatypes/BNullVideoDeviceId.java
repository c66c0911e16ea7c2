package com.tridium.nvideo.datatypes;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * This type represents a null or default device identifier.
 */
public class BNullVideoDeviceId
  extends BVideoDeviceId
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  public Type getType() { return TYPE; }
  /**
   * Loaded once per class; getType must return this same instance for the type system to recognise
   * the class.
   */
  public static final Type TYPE = Sys.loadType(BNullVideoDeviceId.class);

  /** @return null - no ping request for this type. */
  public Type getPingRequestType() { return null; }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
