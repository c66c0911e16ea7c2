/*
 * Holds one table definition as a fixed set of byte and short fields, with the name normalized to
 * exactly eight bytes in the constructor. After construction only the pid can change, through
 * setPid, and toString prints the numeric fields as unsigned values.
 */
package com.tridium.platCcn;

public class CcnTableDef implements CcnDefSettablePid
{
  //convenience function for toString
  private static final String get4DigHexString(int w)
  {
    // Left-pads with zeros and keeps the last four hex digits, e.g. 0x1a gives "00001a" and then
    // "001a".
    String tempStr = "0000"+Integer.toHexString(w);
    return (tempStr.substring(tempStr.length()-4));
  }
  public String toString ()
  {
    String s = "";

    s += "[addr="+(address&0xff)+","+
         "bus="+(bus&0xff)+","+
         "type=0x"+get4DigHexString((type&0xffff))+","+
         "inst="+(instance&0xff)+","+
         "bkNo="+(blockNumber&0xff)+","+
         "bkSz="+(blockSize&0xff)+"]";

    return s;
  }
  public void setPid (byte pid)
  {
    this.pid = pid;
  }
  public byte getAddress ()
  {
    return address;
  }
  public byte getBus ()
  {
    return bus;
  }
  public byte[] getName ()
  {
    return name;
  }
  public short getType ()
  {
    return type;
  }
  public byte getInstance ()
  {
    return instance;
  }
  public byte getBlockNumber ()
  {
    return blockNumber;
  }
  public byte getBlockSize ()
  {
    return blockSize;
  }
  public byte getPid ()
  {
    return pid;
  }
  public CcnTableDef
  (byte addr, byte bus, byte[] name, short type,
   byte inst, byte blkNo, byte blkSz, byte pid)
  {
    this.address = addr;
    this.bus = bus;

    //set up name[] with nulls as pad bytes
    this.name = new byte[8];
    for (int i = 0; i < 8; ++i)
      this.name[i] = (byte)0;
    int i;
    // A null name leaves all eight bytes as nulls, and a longer name is cut to its first eight
    // bytes, so "AB" becomes A, B and six zero bytes.
    if (name == null)
      i = 0;
    else
      i = name.length <= 8 ? name.length : 8;
    for (int j = 0; j < i; ++j)
      this.name[j] = name[j];

    this.type = type;
    this.instance = inst;
    this.blockNumber = blkNo;
    this.blockSize = blkSz;
    this.pid = pid;
  }

  private byte address;
  private byte bus;
  private byte[] name;
  private short type;
  private byte instance;
  private byte blockNumber;
  private byte blockSize;
  private byte pid;
}
