package com.tridium.platMstp;

/**
 * MstpListener hears the frames that an MS/TP trunk receives: the sender's address, the data
 * and whether the sender expects a reply.
 */
public interface MstpListener
{
  public void receiveFrame(int srcAddr, byte[] data, boolean dataExpectingReply);
}
