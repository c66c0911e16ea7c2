package com.tridium.ddfSerialTest;

import com.tridium.ddf.identify.BDdfDeviceId;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The address of a test device; it is pinged with the test ping request. */
public class BTestSerialDeviceId
  extends BDdfDeviceId
{
  /**
   * Address 1 by default. Devices on one line need distinct addresses, since an answer is matched
   * by address.
   */
  public static final Property address = newProperty(0, 1, null);
  public int getAddress() { return getInt(address); }
  public void setAddress(int v) { setInt(address, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestSerialDeviceId.class);

  public Type getPingRequestType() { return BTestPingRequest.TYPE; }
}
