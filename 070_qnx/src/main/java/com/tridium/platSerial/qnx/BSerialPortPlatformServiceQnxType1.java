/*
 * Mirrors the platform's serial port setup in a persistent portConfig property of type
 * BPortConfigType1. loadPortConfig reads it from the ports, and saving writes it back before the
 * inherited save runs.
 */
package com.tridium.platSerial.qnx;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSerialPortPlatformServiceQnxType1
  extends BSerialPortPlatformServiceQnx
{
  public BPortConfigType1 getPortConfig() { return (BPortConfigType1)get(portConfig); }
  public void setPortConfig(BPortConfigType1 v) { set(portConfig, v, null); }
  /**
   * The default com1_232_com2_485 holds until loadPortConfig stores the value read from the ports.
   */
  public static final Property portConfig = newProperty(2, BPortConfigType1.com1_232_com2_485, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnxType1.class);

  /**
   * Load a set of config settings from the current port settings.
   */
  protected void loadPortConfig()
  {
    setPortConfig(BPortConfigType1.readPortProperties());
  }

  public void doSavePlatformServiceProperties()
    throws Exception
  {
    // Writing comes first, so a failed write throws before the superclass save runs.
    BPortConfigType1.writePortProperties(getPortConfig());
    super.doSavePlatformServiceProperties();
  }
}
