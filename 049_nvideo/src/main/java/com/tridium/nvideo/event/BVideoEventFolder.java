/*
 * Point folder for grouping video event points. It adds only its registered type and the same
 * events icon the device extension uses.
 */
package com.tridium.nvideo.event;

import javax.baja.driver.point.BPointFolder;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BVideoEventFolder
  extends BPointFolder
{
  public static final Type TYPE = Sys.loadType(BVideoEventFolder.class);
  public Type getType() { return TYPE; }
  
  /*- Icon Properties --------*/

  private static final BIcon icon = BIcon.make( "module://videoDriver/icons/eventsExt.png" );

  public BIcon getIcon()
  {
    return icon;
  }
}
