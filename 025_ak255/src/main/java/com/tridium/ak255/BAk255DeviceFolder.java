package com.tridium.ak255;

import com.tridium.ddf.BDdfDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAk255DeviceFolder
  extends BDdfDeviceFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  /**
   * Returns this object's instance of Type.
   */
  public Type getType() { return TYPE; }

  /**
   * Returns the static Type singleton.
   */
  public static final Type TYPE = Sys.loadType(BAk255DeviceFolder.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
