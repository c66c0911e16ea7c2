/*
 * Carries one unsolicited message: destination and source address and bus, pid, extension, command
 * byte, and a data buffer with its own length. The constructor and SetParams fill the same fields
 * and keep the caller's data array, so later changes to that array show through getData and
 * toString, while getDataCopy returns a separate array. The getters widen the byte fields to
 * unsigned ints.
 */
package com.tridium.platCcn;

public class CcnUnsolicitedMsg implements CcnDataWrapper
{
  //convenience function for toString
  private static final String get2DigHexString(int w)
  {
    // Zero-pads and keeps the last two hex digits, so 0xf gives "0f".
    String tempStr = "00"+Integer.toHexString(w);
    return (tempStr.substring(tempStr.length()-2));
  }
  public String toString ()
  {
    String s = "";

    s += '[';
    s += "wt="+wait+',';
    s += "tm="+(timestamp&0xffffffff)+',';
    s += "idleTm="+(dwIdleTime&0xffffffff)+',';
    s += "dAddr="+(destAddr&0xff)+',';
    s += "dBus="+(destBus&0xff)+',';
    s += "sAddr="+(srcAddr&0xff)+',';
    s += "sBus="+(srcBus&0xff)+',';
    s += "pid="+(pid&0xff)+',';
    s += "ext="+(extension&0xff)+',';
    s += "cmd=0x"+get2DigHexString((command&0xff))+',';
    s += "dataLen="+(dataLength&0xffff)+',';

    //print the data out as ascii and hex
    s += "dataAsc="+(new String(data))+',';
    s += "dataHex = {";
    int tempi;
    // Only the first dataLength bytes are shown in hex, while dataAsc decodes the whole array.
    for (int i = 0; i < dataLength; ++i)
    {
      tempi = data[i];
      // Masking gives the unsigned value of the byte, e.g. -1 becomes 255.
      tempi = tempi & 0xff;
      s += get2DigHexString(tempi);
      s += ' ';
    }
    s += "}]";

    return s;
  }
  public void SetParams
  (byte dAddr, byte dBus, byte sAddr, byte sBus,
   byte pid, byte ext, byte cmd, byte[] data, short dataLength)
  {
    destAddr = dAddr;
    destBus = dBus;
    srcAddr = sAddr;
    srcBus = sBus;
    this.pid = pid;
    this.extension = ext;
    this.command = cmd;
    //note: no copying of data is done!!!
    this.data = data;
    this.dataLength = dataLength;
  }
  public int getDestAddr ()
  {
    int tempi = destAddr;
    // A byte such as 0xC8, stored as -56, comes back as 200.
    tempi = tempi & 0xff;
    return tempi;
  }
  public int getDestBus ()
  {
    int tempi = destBus;
    tempi = tempi & 0xff;
    return tempi;
  }
  public int getSrcAddr ()
  {
    int tempi = srcAddr;
    tempi = tempi & 0xff;
    return tempi;
  }
  public int getSrcBus ()
  {
    int tempi = srcBus;
    tempi = tempi & 0xff;
    return tempi;
  }
  public int getCommand ()
  {
    return (command&0xff);
  }
  public byte[] getDataCopy ()
  {
    // dataLength must not exceed data.length, or the copy loop runs past the end of the array.
    byte[] inBytes = new byte[dataLength];
    for (int i = 0; i < dataLength; ++i)
      inBytes[i] = data[i];
    return inBytes;
  }
  public byte[] getData ()
  {
    return data;
  }
  public CcnUnsolicitedMsg ()
  {
    this.destAddr = 0;
    this.destBus = 0;
    this.srcAddr = 0;
    this.srcBus = 0;
    this.pid = 0;
    this.extension = 0;
    this.command = 0;
    // An empty array rather than null, so toString and getDataCopy work on a default message.
    this.data = new byte[0];
    this.dataLength = 0;
  }
  public CcnUnsolicitedMsg
  (byte dAddr, byte dBus, byte sAddr, byte sBus,
   byte pid, byte ext, byte cmd, byte[] data, short dataLength)
  {
    this.destAddr = dAddr;
    this.destBus = dBus;
    this.srcAddr = sAddr;
    this.srcBus = sBus;
    this.pid = pid;
    this.extension = ext;
    this.command = cmd;
    //note: no copying of data is done!!!
    this.data = data;
    this.dataLength = dataLength;
  }

  private byte destAddr;
  private byte destBus;
  private byte srcAddr;
  private byte srcBus;
  private byte pid;
  private byte extension;
  private byte command;
  private byte[] data;
  private long timestamp;
  private boolean wait;
  private long dwIdleTime;
  private short dataLength;
}
