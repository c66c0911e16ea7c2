// Stands in for a part this project does not ship (com.tridium.modbusTcp).
package com.tridium.modbusTcp;

import com.tridium.modbusCore.BModbusDevice;

import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusTcpDevice is a Modbus device of its own IP address and port; its
 * socket status tells whether its connection is open.
 */
public class BModbusTcpDevice
  extends BModbusDevice
{
  public static final Property ipAddress = newProperty(0, "", null);
  public String getIpAddress() { return getString(ipAddress); }
  public void setIpAddress(String v) { setString(ipAddress, v, null); }

  public static final Property port = newProperty(0, 502, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property socketStatus = newProperty(Flags.READONLY|Flags.TRANSIENT, "closed", null);
  public String getSocketStatus() { return getString(socketStatus); }
  public void setSocketStatus(String v) { setString(socketStatus, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusTcpDevice.class);

  public Type getNetworkType() { return BModbusTcpNetwork.TYPE; }
}
