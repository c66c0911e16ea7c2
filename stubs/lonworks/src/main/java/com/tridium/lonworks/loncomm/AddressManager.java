// Stands in for a part this project does not ship (com.tridium.lonworks.loncomm).
package com.tridium.lonworks.loncomm;

import java.util.HashMap;

import javax.baja.lonworks.BLonDevice;
import javax.baja.lonworks.datatypes.LonAddress;

/**
 * AddressManager knows the devices of a network by their subnet/node and neuron id.
 */
public class AddressManager
{
  public synchronized void registerLonDevice(BLonDevice device)
  {
    byAddress.put(device.getSubnetNodeAddress(), device);
    byAddress.put(device.getNeuronIdAddress(), device);
  }

  /** The device registered under the address, or null. */
  public synchronized BLonDevice lookup(LonAddress address) { return byAddress.get(address); }

  private final HashMap<LonAddress, BLonDevice> byAddress = new HashMap<LonAddress, BLonDevice>();
}
