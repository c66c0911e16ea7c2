/*
 * Callback an adapter uses to hand each received frame and its valid length onward.
 */
package com.tridium.platBacnet;

public interface EthernetListener
{
  public void receivePacket(byte[] packet, int length);
}
