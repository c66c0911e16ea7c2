// Stands in for a part this project does not ship (com.tridium.modbusAsync).
package com.tridium.modbusAsync;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusAsyncDevice is a Modbus device on a serial network.
 */
public class BModbusAsyncDevice
  extends BModbusDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusAsyncDevice.class);

  public Type getNetworkType() { return BModbusAsyncNetwork.TYPE; }
}
