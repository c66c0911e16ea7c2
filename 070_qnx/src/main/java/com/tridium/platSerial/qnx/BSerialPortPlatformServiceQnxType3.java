/*
 * Mirrors the serial port setup in a persistent BPortConfigType3 portConfig property for
 * subclasses such as the J405 service. loadPortConfig reads it from the ports, and saving writes
 * it back before the inherited save runs.
 */
package com.tridium.platSerial.qnx;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSerialPortPlatformServiceQnxType3
  extends BSerialPortPlatformServiceQnx
{
  public BPortConfigType3 getPortConfig() { return (BPortConfigType3)get(portConfig); }
  public void setPortConfig(BPortConfigType3 v) { set(portConfig, v, null); }
  /**
   * The default com1_232_com2_485 holds until loadPortConfig stores the value read from the ports.
   */
  public static final Property portConfig = newProperty(2, BPortConfigType3.com1_232_com2_485, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnxType3.class);

  /**
   * Load a set of config settings from the current port settings.
   */
  protected void loadPortConfig()
  {
    setPortConfig(BPortConfigType3.readPortProperties());
  }

  public void doSavePlatformServiceProperties()
    throws Exception
  {
    // Writing comes first, so a failed write throws before the superclass save runs.
    BPortConfigType3.writePortProperties(getPortConfig());
    super.doSavePlatformServiceProperties();
  }
}
