package com.tridium.nvideo.datatypes;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A device identifier for a DVR; it adds no properties of its own and carries only the description
 * inherited from BVideoDeviceId.
 */
public class BDvrId
  extends BVideoDeviceId
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////   

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDvrId.class);


/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
