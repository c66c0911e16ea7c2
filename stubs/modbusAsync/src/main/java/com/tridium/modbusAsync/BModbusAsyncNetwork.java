// Stands in for a part this project does not ship (com.tridium.modbusAsync).
package com.tridium.modbusAsync;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusAsyncNetwork is a serial Modbus network: it holds Modbus async devices.
 */
public class BModbusAsyncNetwork
  extends BDeviceNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusAsyncNetwork.class);

  public Type getDeviceType() { return BModbusAsyncDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
}
