package com.tridium.platCcn;

/**
 * Definition of a single CCN object data point.
 */
public class CcnObjectDef
  implements CcnDefSettablePid
{
  /**
   * A displayable string for the whole object.
   * @return  a string form
   */
  public String toString()
  {
    String s = "";
    // Fields are masked so that signed bytes and shorts print as unsigned, for example a byte of
    // -1 prints as 255.
    s += "[addr=" + (address&0xff);
    s += ",bus=" + (bus&0xff);
    s += ",objCls=" + (objectClass&0xffff);
    s += ",parNo=" + (paramNumber&0xff);
    s += ",parCls=" + (paramClass&0xff);
    s += ",blkNo=" + (blockNumber&0xff);
    s += ",dataSz=" + (dataSize&0xff);
    s += ']';
    return s;
  }

  public void setPid(byte pid)
  {
    this.pid = pid;
  }

  //////////////////////////////////////////////////////////////////////
  //All the private member variables necessary to define a CCN object
  //////////////////////////////////////////////////////////////////////

  private byte address;
  private byte bus;
  private byte[] name;
  private short objectClass;
  private byte paramNumber;
  private byte paramClass;
  private byte blockNumber;
  private byte dataSize;
  private byte pid;

    //////////////////////////////////////////////////////////////////////
    //All the accessor get variables
    //////////////////////////////////////////////////////////////////////

  public byte getAddress() {return address;}
  public byte getBus() {return bus;}
  public byte[] getName() {return name;}
  public short getObjectClass() {return objectClass;}
  public byte getParamNumber() {return paramNumber;}
  public byte getParamClass() {return paramClass;}
  public byte getBlockNumber() {return blockNumber;}
  public byte getDataSize() {return dataSize;}
  public byte getPid() {return pid;}


    //////////////////////////////////////////////////////////////////////
    //Constructor
    //////////////////////////////////////////////////////////////////////

  /**
   * Construct an object definition.
   */
  public CcnObjectDef(byte address, byte bus, byte[] name, short objectClass, byte paramNumber,
                      byte paramClass, byte blockNumber, byte dataSize)
  {
    // The name is always held in 8 bytes; a null name leaves all zeros, and a source shorter than
    // 8 leaves the remaining bytes zero.
    int nameLen = 8;
    this.address = address;
    this.bus = bus;
    this.name = new byte[nameLen];
    if (name != null)
    {
      //name length _should_ be 8
      for (int i=0; i<nameLen && i<name.length; i++)
      {
        // Bytes past the eighth in the source are ignored.
        this.name[i] = name[i];
      }
    }
    this.objectClass = objectClass;
    this.paramNumber = paramNumber;
    this.paramClass = paramClass;
    this.blockNumber = blockNumber;
    this.dataSize = dataSize;
  }
}
