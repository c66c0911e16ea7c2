// Stands in for a part this project does not ship (com.tridium.lonworks.datatypes).
package com.tridium.lonworks.datatypes;

import com.tridium.lonworks.util.LonByteArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLonRouteTable is a set of 256 flags in 32 bytes (flag n: bit n%8 of byte n/8), as routers
 * keep the subnets and groups they forward.
 */
public final class BLonRouteTable
  extends BSimple
{
  public static final BLonRouteTable DEFAULT = new BLonRouteTable(new byte[32]);

  public static BLonRouteTable make(byte[] b)
  {
    byte[] t = new byte[32];
    System.arraycopy(b, 0, t, 0, Math.min(32, b.length));
    return new BLonRouteTable(t);
  }

  private BLonRouteTable(byte[] b) { this.table = b; }

  public boolean getFlag(int n) { return (table[n / 8] & (1 << (n % 8))) != 0; }

  public byte[] getByteArrayCopy() { return table.clone(); }

  public int hashCode() { return Arrays.hashCode(table); }

  public boolean equals(Object o) { return o instanceof BLonRouteTable && Arrays.equals(table, ((BLonRouteTable)o).table); }

  public void encode(DataOutput out) throws IOException { out.write(table); }

  public BObject decode(DataInput in) throws IOException
  {
    byte[] b = new byte[32];
    in.readFully(b);
    return new BLonRouteTable(b);
  }

  public String encodeToString() { return LonByteArrayUtil.toString(table); }

  public BObject decodeFromString(String s) { return new BLonRouteTable(LonByteArrayUtil.getBytes(s, 32)); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLonRouteTable.class);

  private final byte[] table;
}
