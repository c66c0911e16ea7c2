package com.tridium.ddfVideo;

import com.tridium.ddf.BDdfDeviceFolder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/*
 *  BDdfVideoDeviceFolder is the base class for any grouping of devices.
 *
 */
public class BDdfVideoDeviceFolder extends BDdfDeviceFolder
{

  /**
   * Each Baja type needs its own TYPE, otherwise the folder reports the parent's type.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfVideoDeviceFolder.class);

}
