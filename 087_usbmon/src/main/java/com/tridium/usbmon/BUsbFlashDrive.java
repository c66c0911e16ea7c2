package com.tridium.usbmon;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Flash drive device that adds a file system type and mount point to the common USB identifiers.
 */
public class BUsbFlashDrive extends BUsbDevice {

  /**
   * The USB drive file system type.
   */
  public static final Property fsType            = newProperty(3, BUsbFsTypeEnum.unknown, null);

  /**
   * The USB drive mount point.
   */
  public static final Property mountPoint           = newProperty(3, "", null);

  /**
   * Get the USB drive file system type.
   */
  public BUsbFsTypeEnum getFsType()
  {
    // The cast is valid because the property default and setter only accept BUsbFsTypeEnum values.
    return (BUsbFsTypeEnum)get(fsType);
  }
  /**
   * Set the USB drive file system type.
   * @param v The USB drive file system type to set.
   */
  public void setFsType(BUsbFsTypeEnum v)
  {
    set(fsType, v, null);
  }
  /**
   * Get the USB drive mount point.
   */
  public String getMountPoint()
  {
    return getString(mountPoint);
  }
  /**
   * Set the USB drive mount point value.
   * @param v The USB drive mount point to set.
   */
  public void setMountPoint(String v)
  {
    setString(mountPoint, v, null);
  }
  
  ///////////////////////////////////////////////////////////////
  // Type
  ///////////////////////////////////////////////////////////////
  public BUsbFlashDrive()
  {
  }
  
  /**
   * Leaves fsType unknown and mountPoint empty; callers set them separately once the drive is
   * mounted.
   */
  public BUsbFlashDrive(int _path,int _id, int _vid, int _did, int _dclass, int _subcl, int _proto)
  {
    super(_path, _id, _vid, _did, _dclass, _subcl, _proto);
  }
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbFlashDrive.class);
  
  //////////////////////////////////////////////////////////////////
  // BIcon
  //////////////////////////////////////////////////////////////////
  
  private static final BIcon icon = BIcon.std("drive.png");
  
  /**
   * Return the icon that represents this flash drive
   * @return the icon for the flash drive
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
}
