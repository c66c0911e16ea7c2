// Stands in for a part this project does not ship (javax.baja.lonworks.datatypes).
package javax.baja.lonworks.datatypes;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAddressTable holds the entries (BAddressEntry) of a node's address table.
 */
public class BAddressTable
  extends BComponent
{
  public BAddressEntry[] getAddresses() { return (BAddressEntry[])getChildren(BAddressEntry.class); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAddressTable.class);
}
