/*
 * Holds one MS/TP frame: its source address, its data bytes, and whether the sender expects a
 * reply. The native receive call fills it, and the service reads it through the getters.
 */
package com.tridium.platMstp;

/**
 *  MstpFrame.
 */
public class MstpFrame
{
    public byte getSrcAddr() { return srcAddr; }
    public void setSrcAddr(byte srcAddr) { this.srcAddr = srcAddr; }

    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }

    public boolean getDataExpectingReply() { return dataExpectingReply; }
    public void setDataExpectingReply(boolean dataExpectingReply) { this.dataExpectingReply = dataExpectingReply; }

    public MstpFrame()
    {
    }

    public MstpFrame(byte srcAddr, byte[] data, boolean dataExpectingReply)
    {
      this.srcAddr = srcAddr;
      this.data = data;
      this.dataExpectingReply = dataExpectingReply;
    }

    /**
     * These fields are package-private, so they can be written directly or through the setters.
     */
    byte srcAddr;
    byte[] data;
    boolean dataExpectingReply;
}
