/*
 * Sync operation that removes a property by name. Encode writes the name as attribute "n", decode
 * reads it back, and commit looks the property up on the component and removes it. A name that no
 * longer resolves to a property is ignored rather than raising an error.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class RemoveOp extends SyncOp
{
  public int getId() { return 118; }

  public String getSlotName() { return name; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // Only properties are looked up, so a name that matches some other kind of slot gives null and
    // nothing is removed.
    Property prop = component.getProperty(name);
    if (prop != null)
      component.remove(prop, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    name = in.elem().get("n");
  }

  public String toString()
  {
    return new StringBuffer("Remove: ").append(componentToString())
          .append('.').append(name).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public RemoveOp(BComponent component, String name)
  {
    super(component);
    this.name = name;
  }

  public RemoveOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
}
