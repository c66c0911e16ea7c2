package com.tridium.nrio;

import javax.baja.driver.BDeviceFolder;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioDeviceFolder groups the IO modules of an Nrio network.
 */
public class BNrioDeviceFolder
  extends BDeviceFolder
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioDeviceFolder.class);
}
