package com.tridium.videoDriver.display;

import javax.baja.naming.SlotPath;
import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Owner of a set of displays and locations. Both getters return arrays, so callers walk them
 * rather than look up displays by name.
 */
public interface BIVideoDisplayDeviceExt
  extends BInterface
{
  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BIVideoDisplayDeviceExt.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Slot path of this display device extension in the station.
  public SlotPath getSlotPath();

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Gets all of the displays for this display device extension.
  public BIVideoDisplay[] getAllDisplays();

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Gets all of the locations for this display device extension.
  public BIVideoLocation[] getAllLocations();

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
