package com.tridium.usbmon;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base component for a detected USB device; subclasses differ only in type and icon, sharing these
 * seven integer properties.
 */
public abstract class BUsbDevice extends BComponent {

  /**
   * The USB device path
   */
  public static final Property path            = newProperty(3, 0, null);

  /**
   * The USB device number
   */
  public static final Property devno           = newProperty(3, 0, null);

  /**
   * A 16-bit vendor identifier
   */
  public static final Property vid            = newProperty(3, 0, BFacets.make("radix", BInteger.make(16)));
  
  /**
   * A 16-bit device identifier
   */
  public static final Property did           = newProperty(3, 0, BFacets.make("radix", BInteger.make(16)));

  /**
   * The device class identifier
   */
  public static final Property dclass           = newProperty(3, 0, BFacets.make("radix", BInteger.make(16)));

  /**
   * An 8-bit device subclass identifier.
   */
  public static final Property subclass           = newProperty(3, 0, BFacets.make("radix", BInteger.make(16)));

  /**
   * An 8-bit protocol identifier.
   */
  public static final Property protocol           = newProperty(3, 0, BFacets.make("radix", BInteger.make(16)));

  /**
   * Get the USB device path.
   */
  public int getPath()
  {
    return getInt(path);
  }
  /**
   * Set the USB device path.
   * @param v The USB device path to set.
   */
  public void setPath(int v)
  {
    setInt(path, v, null);
  }

  /**
   * Get the USB device number.
   */
  public int getDevno()
  {
    return getInt(devno);
  }
  /**
   * Set the USB device number.
   * @param v The USB device number to set.
   */
  public void setDevno(int v)
  {
    setInt(devno, v, null);
  }
  
  /**
   * Get the USB device's vendor identifier.
   */
  public int getVid()
  {
    return getInt(vid);
  }
  /**
   * Set the USB device's vendor identifier.
   * @param v The USB device's vendor identifier to set.
   */
  public void setVid(int v)
  {
    setInt(vid, v, null);
  }
  
  /**
   * Get the USB device product identifier.
   */
  public int getDid()
  {
    return getInt(did);
  }
  /**
   * Set the USB device product identifier.
   * @param v The USB device product identifier to set.
   */
  public void setDid(int v)
  {
    setInt(did, v, null);
  }
  
  /**
  * Get the USB device class identifier.
  */
  public int getDclass()
  {
    return getInt(dclass);
  }
   /**
   * Set the USB device class identifier.
   * @param v The USB device class identifier to set.
   */
  public void setDclass(int v)
  {
    setInt(dclass, v, null);
  }
  
  /**
  * Get the USB device sub-class identifier.
  */
  public int getSubclass()
  {
    return getInt(subclass);
  }
   /**
   * Set the USB device sub-class identifier.
   * @param v The USB device sub-class identifier to set.
   */
  public void setSubclass(int v)
  {
    setInt(subclass, v, null);
  }
  
  /**
  * Get the USB device protocol identifier.
  */
  public int getProtocol()
  {
    return getInt(protocol);
  }
   /**
   * Set the USB device protocol identifier.
   * @param v The USB device protocol identifier to set.
   */
  public void setProtocol(int v)
  {
    setInt(protocol, v, null);
  }
  
  ///////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////
  public BUsbDevice()
  {
  }
  
  /**
   * Sets every property through its setter, so each value lands in the component slot exactly as
   * passed, with no range check; the no-arg constructor leaves all seven at zero.
   */
  public BUsbDevice(int _path,int _id, int _vid, int _did, int _dclass, int _subcl, int _proto)
  {
    setPath(_path);
    setDevno(_id);
    setVid(_vid);
    setDid(_did);
    setDclass(_dclass);
    setSubclass(_subcl);
    setProtocol(_proto);
  }

  /**
   * Each subclass overrides this with its own TYPE so the framework instantiates and displays the
   * concrete device kind.
   */
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUsbDevice.class);
  
  /**
   * Produces a one-line text of all properties prefixed by the runtime class name, e.g.
   * "com.tridium.usbmon.BUsbFlashDrive:  path[1] devno[2] vid[...]" with values in decimal, not
   * the hex display radix.
   */
  public String summaryString()
  {
    return getClass().getName() + ":  path[" + getPath() 
                  + "] devno[" + getDevno()
                  + "] vid[" + getVid() 
                  + "] did[" + getDid() 
                  + "] dclass[" + getDclass() 
                  + "] subclass[" + getSubclass() 
                  + "] protocol[" + getProtocol() + ']';
  }
  
  //////////////////////////////////////////////////////////////////
  // BIcon
  //////////////////////////////////////////////////////////////////
  
  private static final BIcon icon = BIcon.std("device.png");
  
  /**
   * Return the icon that represents this device
   * @return the icon for the device
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }
}
