package com.tridium.ddfSerialTest;

import com.tridium.ddf.BDdfDeviceFolder;
import com.tridium.ddfSerial.BDdfSerialSitNetwork;
import com.tridium.ddfSerial.comm.BDdfSerialCommunicator;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A serial network of the tests: its communicator frames with the test receiver. */
public class BTestSerialNetwork
  extends BDdfSerialSitNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestSerialNetwork.class);

  /**
   * Set at construction, so every instance, including one made from its type, frames with the
   * four-byte test framing.
   */
  public BTestSerialNetwork()
  {
    ((BDdfSerialCommunicator)getCommunicator()).setReceiver(new BTestSerialReceiver());
  }

  public Type getDeviceType() { return BTestSerialDevice.TYPE; }
  public Type getDeviceFolderType() { return BDdfDeviceFolder.TYPE; }
}
