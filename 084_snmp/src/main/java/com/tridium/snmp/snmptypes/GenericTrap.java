package com.tridium.snmp.snmptypes;

import com.tridium.snmp.BSnmpNetwork;

/**
 * GenericTrap sends specific traps to the specified network.
 */
public class GenericTrap extends SnmpTrap
{
  public GenericTrap(BSnmpNetwork network, int trapType)
  {
    // The specific type is always 0 here. Only enterprise-specific traps (type 6, as in AlarmTrap)
    // use it.
    super(network, trapType, 0);
  }

  /**
   * Send a COLD START trap
   */
  public static void sendColdStart(BSnmpNetwork network)
  {
    new GenericTrap(network, 0).send();
  }
}
