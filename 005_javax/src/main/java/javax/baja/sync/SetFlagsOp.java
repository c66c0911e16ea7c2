/*
 * Sync operation that sets the flag bits of a named slot on a component. The flags are held as an
 * int and the slot name travels as "n". Encode writes the flags as "f" through
 * Flags.encodeToString, and decode turns that back into the int with Flags.decodeFromString.
 * Commit resolves the slot by name and passes the int on to setFlags.
 */
package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

public class SetFlagsOp extends SyncOp
{
  public int getId() { return 102; }

  public String getSlotName() { return name; }

  public int getFlags() { return flags; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // The int is passed unchanged, and the slot lookup result is not checked for null here.
    component.setFlags(component.getSlot(name), flags, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name);
    // Flags travel in their string form, and decode depends on Flags.decodeFromString reversing
    // it; toString uses the same form.
    out.attr("f", Flags.encodeToString(flags)).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    ValueDocDecoder.IElement in2 = in.elem();
    name  = in2.get("n");
    flags = Flags.decodeFromString(in2.get("f"));
  }

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append("SetFlags: ").append(componentToString())
     .append('.').append(name).append(" -> ").append(Flags.encodeToString(flags));
    return b.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public SetFlagsOp(BComponent component, String name, int flags)
  {
    super(component);
    this.name = name;
    this.flags = flags;
  }

  public SetFlagsOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
  int flags;
}
