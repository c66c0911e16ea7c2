package com.tridium.usbmon;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Mouse device; also the parent of the touchscreen type, so checks for a mouse match touchscreens
 * as well.
 */
public class BUsbMouse extends BUsbDevice {

  ///////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  public BUsbMouse()
  {
  }
  
  /**
   * Passes all identifiers to the base constructor unchanged, in the same order.
   */
  public BUsbMouse(int _path,int _id, int _vid, int _did, int _dclass, int _subcl, int _proto)
  {
    super(_path, _id, _vid, _did, _dclass, _subcl, _proto);
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbMouse.class);
  
  //////////////////////////////////////////////////////////////////
  // BIcon
  //////////////////////////////////////////////////////////////////
  
  /**
   * The mouse icon
   */
  private static final BIcon icon = BIcon.std("rightClick.png");
  
  /**
   * Return the icon that represents this device
   * @return the icon for a mouse device
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
}
