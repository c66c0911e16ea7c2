// Stands in for a part this project does not ship (com.tridium.modbusTcp).
package com.tridium.modbusTcp;

import javax.baja.driver.BDeviceFolder;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusTcpNetwork is a Modbus TCP network: it holds Modbus TCP devices.
 */
public class BModbusTcpNetwork
  extends BDeviceNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpNetwork.class);

  public Type getDeviceType() { return BModbusTcpDevice.TYPE; }
  public Type getDeviceFolderType() { return BDeviceFolder.TYPE; }
}
