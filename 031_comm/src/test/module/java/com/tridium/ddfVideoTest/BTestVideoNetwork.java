package com.tridium.ddfVideoTest;

import com.tridium.ddfVideo.BDdfVideoDeviceFolder;
import com.tridium.ddfVideo.BDdfVideoNetwork;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A video network of the tests: its cameras talk RTSP, each through its own communicator. */
public class BTestVideoNetwork
  extends BDdfVideoNetwork
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTestVideoNetwork.class);

  /**
   * Devices of this network are made as BTestCamera, which names this network back in
   * getNetworkType.
   */
  public Type getDeviceType() { return BTestCamera.TYPE; }
  public Type getDeviceFolderType() { return BDdfVideoDeviceFolder.TYPE; }
}
