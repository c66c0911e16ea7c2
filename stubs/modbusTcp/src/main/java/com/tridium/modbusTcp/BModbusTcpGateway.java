// Stands in for a part this project does not ship (com.tridium.modbusTcp).
package com.tridium.modbusTcp;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusTcpGateway is a Modbus TCP gateway to a serial Modbus line: it
 * holds the gateway devices behind it.
 */
public class BModbusTcpGateway
  extends BDeviceNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpGateway.class);

  public Type getDeviceType() { return BModbusTcpGatewayDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
}
