// Stands in for a part this project does not ship (javax.baja.bacnet.datatypes).
package javax.baja.bacnet.datatypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBacnetObjectIdentifier names a BACnet object: its object type (8: device) and instance
 * number (4194303: not yet known). Its string form is "type:instance".
 */
public final class BBacnetObjectIdentifier
  extends BSimple
{
  public static final int DEVICE = 8;
  public static final int UNCONFIGURED_INSTANCE = 0x3FFFFF;

  public static final BBacnetObjectIdentifier DEFAULT = new BBacnetObjectIdentifier(DEVICE, UNCONFIGURED_INSTANCE);

  /** An object of the type whose instance is not yet known. */
  public static BBacnetObjectIdentifier make(int objectType) { return make(objectType, UNCONFIGURED_INSTANCE); }

  public static BBacnetObjectIdentifier make(int objectType, int instance) { return new BBacnetObjectIdentifier(objectType, instance); }

  /** From the 32 bit encoding: type in the upper 10 bits, instance in the lower 22. */
  public static BBacnetObjectIdentifier fromId(int id) { return new BBacnetObjectIdentifier(id >>> 22, id & UNCONFIGURED_INSTANCE); }

  private BBacnetObjectIdentifier(int type, int instance)
  {
    this.type = type & 0x3FF;
    this.instance = instance & UNCONFIGURED_INSTANCE;
  }

  public int getObjectType() { return type; }
  public int getInstanceNumber() { return instance; }
  public int getId() { return (type << 22) | instance; }

  public int hashCode() { return getId(); }
  public boolean equals(Object o) { return o instanceof BBacnetObjectIdentifier && ((BBacnetObjectIdentifier)o).getId() == getId(); }

  public void encode(DataOutput out) throws IOException { out.writeInt(getId()); }
  public BObject decode(DataInput in) throws IOException { return fromId(in.readInt()); }
  public String encodeToString() { return type + ":" + instance; }
  public BObject decodeFromString(String s)
  {
    int colon = s.indexOf(':');
    return make(Integer.parseInt(s.substring(0, colon).trim()), Integer.parseInt(s.substring(colon + 1).trim()));
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetObjectIdentifier.class);

  private final int type;
  private final int instance;
}
