/*
 * Abstract device extension for video event points, built on the driver's point device extension.
 * It registers its type and reports one fixed events icon, created once from the videoDriver
 * module.
 */
package com.tridium.nvideo.event;

import com.tridium.ndriver.point.BNPointDeviceExt;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BVideoEventDeviceExt
  extends BNPointDeviceExt
{
  public static final Type TYPE = Sys.loadType(BVideoEventDeviceExt.class);
  public Type getType() { return TYPE; }

  /*- Icon Properties ---------------------------------------------------------------------------------------*/

  private static final BIcon icon = BIcon.make( "module://videoDriver/icons/eventsExt.png" );

  /**
   * Every instance returns the same shared static icon.
   */
  public BIcon getIcon()
  {
    return icon;
  }
}
