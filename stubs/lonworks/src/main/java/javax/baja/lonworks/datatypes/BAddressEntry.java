// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAddressEntry is one entry of a node's address table: its type byte (0 unused, 1 subnet/node,
 * 3 broadcast; the high bit set for a group, the low bits then the group size) and the group
 * or subnet it names.
 */
public class BAddressEntry
  extends BStruct
{
  public static final Property addressType = newProperty(0, 0, null);
  public int getAddressType() { return getInt(addressType); }
  public void setAddressType(int v) { setInt(addressType, v, null); }

  public static final Property groupOrSubnet = newProperty(0, 0, null);
  public int getGroupOrSubnet() { return getInt(groupOrSubnet); }
  public void setGroupOrSubnet(int v) { setInt(groupOrSubnet, v, null); }

  public boolean isGroupAddress() { return (getAddressType() & 0x80) != 0; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressEntry.class);
}
