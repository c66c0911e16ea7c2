package com.tridium.ak255.identify;

import com.tridium.ddf.identify.BDdfIdParams;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Point identity type with no slots or behaviour of its own. Everything it holds comes from
 * BDdfIdParams.
 */
public class BAk255PointId extends BDdfIdParams {
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Type for BAk255PointId.
   */
  public Type getType() { return TYPE; }
  /**
   * The type is registered with the Baja registry at class load, so this class must keep a public
   * no-argument constructor.
   */
  public static final Type TYPE = Sys.loadType(BAk255PointId.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
