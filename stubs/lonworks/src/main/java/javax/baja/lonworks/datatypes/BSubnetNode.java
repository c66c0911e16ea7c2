// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BSubnetNode is the logical address of a LonWorks node in its domain: subnet 1..255 and node
 * 1..127 (0 is unassigned); an address of type 1. Its string form is "subnet/node".
 */
public final class BSubnetNode
  extends BSimple
  implements LonAddress
{
  public static final BSubnetNode DEFAULT = new BSubnetNode(0, 0);

  public static BSubnetNode make(int subnet, int node) { return new BSubnetNode(subnet & 0xff, node & 0x7f); }

  private BSubnetNode(int subnet, int node) { this.subnet = subnet; this.node = node; }

  public int getSubnetId() { return subnet; }
  public int getNodeId() { return node; }

  public int getAddressType() { return 1; }

  public int hashCode() { return (subnet << 8) | node; }

  public boolean equals(Object o)
  {
    return o instanceof BSubnetNode && ((BSubnetNode)o).subnet == subnet && ((BSubnetNode)o).node == node;
  }

  public void encode(DataOutput out) throws IOException { out.writeByte(subnet); out.writeByte(node); }

  public BObject decode(DataInput in) throws IOException { return make(in.readUnsignedByte(), in.readUnsignedByte()); }

  public String encodeToString() { return subnet + "/" + node; }

  public BObject decodeFromString(String s)
  {
    int slash = s.indexOf('/');
    return make(Integer.parseInt(s.substring(0, slash).trim()), Integer.parseInt(s.substring(slash+1).trim()));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSubnetNode.class);

  private final int subnet;
  private final int node;
}
