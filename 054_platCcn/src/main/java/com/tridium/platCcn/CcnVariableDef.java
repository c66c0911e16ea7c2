/*
 * Holds one variable definition with address, bus, an eight-byte name, number and force fields,
 * plus a pid that only setPid assigns, since the constructor takes none. toString prints the name
 * as text and the numbers as unsigned values.
 */
package com.tridium.platCcn;

public class CcnVariableDef implements CcnDefSettablePid
{
  public String toString ()
  {
    String s = "";

    s += "[addr="+(address&0xff)+","+
         "bus="+(bus&0xff)+","+
         "name="+new String(name)+","+
         "no="+(number&0xffff)+","+
         "fcLvl="+(forceLevel&0xff)+","+
         "fcDesc="+(forceDescription&0xff)+"]";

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
  public short getNumber ()
  {
    return number;
  }
  public byte getForceLevel ()
  {
    return forceLevel;
  }
  public byte getForceDescription ()
  {
    return forceDescription;
  }
  public CcnVariableDef
  (byte addr, byte bus, byte[] name,
   short no, byte fcLvl, byte fcDesc)
  {
    this.address = addr;
    this.bus = bus;

    //set up name[] with spaces as padding
    this.name = new byte[8];
    for (int i = 0; i < 8; ++i)
      this.name[i] = (byte)' ';
    int i;
    // Unlike the table definition, the padding is spaces: null gives eight spaces, "T1" gives T, 1
    // and six spaces, and longer names keep their first eight bytes.
    if (name == null)
      i = 0;
    else
      i = name.length <= 8 ? name.length : 8;
    for (int j = 0; j < i; ++j)
      this.name[j] = name[j];

    this.number = no;
    this.forceLevel = fcLvl;
    this.forceDescription = fcDesc;
  }
  byte address;
  byte bus;
  byte[] name;
  short number;
  byte forceLevel;
  byte forceDescription;
  byte pid;
}
