/*
 * Mirrors the platform's serial port setup in a persistent portConfig property of type
 * BPortConfigType2. loadPortConfig reads it from the ports, and saving writes it back before the
 * inherited save runs.
 */
package com.tridium.platSerial.qnx;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BSerialPortPlatformServiceQnxType2
  extends BSerialPortPlatformServiceQnx
{
  public BPortConfigType2 getPortConfig() { return (BPortConfigType2)get(portConfig); }
  public void setPortConfig(BPortConfigType2 v) { set(portConfig, v, null); }
  /**
   * The default com1_232_com2_232 holds until loadPortConfig stores the value read from the ports.
   */
  public static final Property portConfig = newProperty(2, BPortConfigType2.com1_232_com2_232, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSerialPortPlatformServiceQnxType2.class);

  /**
   * Load a set of config settings from the current port settings.
   */
  protected void loadPortConfig()
  {
    setPortConfig(BPortConfigType2.readPortProperties());
  }

  public void doSavePlatformServiceProperties()
    throws Exception
  {
    // Writing comes first, so a failed write throws before the superclass save runs.
    BPortConfigType2.writePortProperties(getPortConfig());
    super.doSavePlatformServiceProperties();
  }
}
