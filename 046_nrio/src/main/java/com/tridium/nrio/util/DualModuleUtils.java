package com.tridium.nrio.util;

import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.enums.BNrioDeviceTypeEnum;
import com.tridium.nrio.job.BNrioLearnDevicesJob;
import com.tridium.nrio.messages.NrioInputStream;
import com.tridium.nrio.messages.PingMessage;
import com.tridium.nrio.messages.SetLogicalAddressMessage;

/**
 * Support of the dual (34 point) modules: one uid, two halves at logical
 * addresses of their own.
 */
public class DualModuleUtils
{
  /**
   * The primary half of the dual module has the address primary: give its
   * secondary half the next free address and list the module found with
   * both. False when no address is left or the secondary does not answer.
   */
  public static boolean addressDualModule(BNrioNetwork net, BNrioLearnDevicesJob job, int moduleType, byte[] uid, int primary)
  {
    // The secondary address is chosen for this uid, and a negative value means none is free.
    int secondary = net.getFreeAddressV2(BNrioDeviceTypeEnum.IO34SEC, uid);
    if (secondary < 0) return false;
    net.sendNrioMessage(new SetLogicalAddressMessage(secondary, uid, BNrioDeviceTypeEnum.IO34SEC));
    // The result of setting the address is not checked, so only the ping decides. A nonzero status
    // frees the address again.
    if (net.sendNrioMessage(new PingMessage(secondary, uid, BNrioDeviceTypeEnum.IO34SEC)).getStatus() != 0)
    {
      net.clearAddressUsedV2(secondary);
      return false;
    }
    // The module is listed as io34 at the primary address, with the secondary address and an empty
    // usedBy.
    job.addLearnedDevice(primary, BNrioDeviceTypeEnum.io34, uid, net.readBuildInfo(primary), "", secondary);
    return true;
  }

  /** The four 12 bit analog output values (two in three bytes) as 0 to 10 volts. */
  public static float[] bytesToValues(NrioInputStream in)
  {
    float[] v = new float[4];
    for (int i = 0; i < v.length; i += 2)
    {
      int b0 = in.read() & 0xff, b1 = in.read() & 0xff, b2 = in.read() & 0xff;
      // Two 12 bit values are packed in three bytes: FF F0 00 gives 0xFFF = 4095, which is 10 V,
      // and 0x000, which is 0 V. Six bytes are read in all.
      v[i] = ((b0 << 4) | (b1 >> 4)) * 10f / 4095f;
      v[i + 1] = (((b1 & 0xf) << 8) | b2) * 10f / 4095f;
    }
    return v;
  }
}
