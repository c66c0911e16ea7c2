package com.tridium.videoDriver.display;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Location grouping for displays. A display reached through a location is still owned by its
 * device extension, which lists all of its displays.
 */
public interface BIVideoLocation
  extends BInterface
{

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @SuppressWarnings("unchecked")
  public static final Type TYPE = Sys.loadType(BIVideoLocation.class);

////////////////////////////////////////////////////////////////
// Methods
////////////////////////////////////////////////////////////////

  // Gets all of the displays for this location.
  public BIVideoDisplay[] getAllDisplays();

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
