// Stands in for a part this project does not ship (com.tridium.modbusTcp).
package com.tridium.modbusTcp;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusTcpGatewayDevice is a Modbus device reached through a TCP gateway.
 */
public class BModbusTcpGatewayDevice
  extends BModbusDevice
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpGatewayDevice.class);

  public Type getNetworkType() { return BModbusTcpGateway.TYPE; }
}
