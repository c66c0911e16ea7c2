package com.tridium.usbmon;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Keyboard device; inherits all identifiers and differs only in type and icon.
 */
public class BUsbKeyboard extends BUsbDevice {

  ///////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  public BUsbKeyboard()
  {
  }
  
  /**
   * Passes all identifiers to the base constructor unchanged, in the same order.
   */
  public BUsbKeyboard(int _path,int _id, int _vid, int _did, int _dclass, int _subcl, int _proto)
  {
    super(_path, _id, _vid, _did, _dclass, _subcl, _proto);
  }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbKeyboard.class);
  
  //////////////////////////////////////////////////////////////////
  // BIcon
  //////////////////////////////////////////////////////////////////
  
  /**
   * The keyboard icon
   */
  private static final BIcon icon = BIcon.std("keyboard.png");
  
  /**
   * Return the icon that represents this device
   * @return the icon for a keyboard device
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
}
