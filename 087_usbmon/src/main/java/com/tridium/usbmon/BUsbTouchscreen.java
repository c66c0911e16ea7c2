/*
 * A USB touchscreen, modelled as a kind of USB mouse so it shares every mouse and device property;
 * it differs from BUsbMouse only in the icon it returns.
 */
package com.tridium.usbmon;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BUsbTouchscreen extends BUsbMouse {

  ///////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  public BUsbTouchscreen()
  {
  }
  
  /**
   * Passes the seven identifiers through BUsbMouse to BUsbDevice, which stores each one in its
   * matching property.
   */
  public BUsbTouchscreen(int _path,int _id, int _vid, int _did, int _dclass, int _subcl, int _proto)
  {
    super(_path, _id, _vid, _did, _dclass, _subcl, _proto);
  }
  
    public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbTouchscreen.class);
  
  //////////////////////////////////////////////////////////////////
  // BIcon
  //////////////////////////////////////////////////////////////////
  
  /**
   * The touchscreen icon
   */
  private static final BIcon icon = BIcon.std("lcd.png");
  
  /**
   * Return the icon that represents this device
   * @return the icon for a touchscreen device
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
}
