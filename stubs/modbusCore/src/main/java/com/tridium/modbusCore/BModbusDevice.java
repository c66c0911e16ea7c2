// Stands in for a part this project does not ship (com.tridium.modbusCore).
package com.tridium.modbusCore;

import javax.baja.driver.BDevice;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BModbusDevice is a Modbus device: how often its points are polled, and
 * the register (and its data type) read to ping it. The Modbus protocol
 * itself is not part of this stand-in: a ping fails, saying so.
 */
public abstract class BModbusDevice
  extends BDevice
{
  public static final Property pollFrequency = newProperty(0, BPollFrequency.normal, null);
  public BPollFrequency getPollFrequency() { return (BPollFrequency)get(pollFrequency); }
  public void setPollFrequency(BPollFrequency v) { set(pollFrequency, v, null); }

  public static final Property pingAddress = newProperty(0, 0, null);
  public int getPingAddress() { return getInt(pingAddress); }
  public void setPingAddress(int v) { setInt(pingAddress, v, null); }

  public static final Property pingAddressDataType = newProperty(0, "integer", null);
  public String getPingAddressDataType() { return getString(pingAddressDataType); }
  public void setPingAddressDataType(String v) { setString(pingAddressDataType, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BModbusDevice.class);

  public void doPing()
  {
    pingFail("the Modbus protocol is not part of this stand-in");
  }
}
