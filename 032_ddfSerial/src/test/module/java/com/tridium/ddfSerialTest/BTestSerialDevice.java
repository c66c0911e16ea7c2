package com.tridium.ddfSerialTest;

import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddfSerial.BDdfSerialDevice;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A device of the test serial network, at an address on the line. */
public class BTestSerialDevice
  extends BDdfSerialDevice
{
  /**
   * Replaces the device id with the test id. The ping request reads its address through a cast to
   * BTestSerialDeviceId.
   */
  public static final Property deviceId = newProperty(0, new BTestSerialDeviceId(), null);
  public BDdfIdParams getDeviceId() { return (BDdfIdParams)get(deviceId); }
  public void setDeviceId(BDdfIdParams v) { set(deviceId, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestSerialDevice.class);

  public Type getNetworkType() { return BTestSerialNetwork.TYPE; }
}
