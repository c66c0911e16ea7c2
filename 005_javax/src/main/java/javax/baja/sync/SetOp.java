/*
 * Sync operation that sets a property value, where the name may be a '/'-separated path into
 * nested complex values. Encode writes the name as "n", then the value under key "b", using the
 * component's current value when none was given. It refuses a component value for which the
 * encoder lacks operator read permission. Decode reads the name, moves to the next element and
 * decodes the value. Commit walks the path and sets the final property.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class SetOp extends SyncOp
{
  public int getId() { return 115; }

  public String getSlotName() { return name; }

  public BValue getValue() { return value; }

  @Override
  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // traverse to possibly nested complex property
    Object reference = null;
    BComplex complex = component;
    String propertyName = name;
    String s = name;
    // Each pass takes the segment up to the next '/'. For "a/b/c", "a" and then "b" are resolved
    // as nested complexes, and the loop exits with propertyName "c".
    for (int i=0; true; )
    {
      int j = name.indexOf('/', i);
      if (j < 0)
      {
        // With no '/' at all, i stays 0 and propertyName keeps the whole name.
        if (i > 0) propertyName = name.substring(i);
        break;
      }
      propertyName = name.substring(i, j);
      i = j+1;
      // Each intermediate segment is cast to BComplex; a missing one stops the walk with
      // IllegalStateException.
      complex = (BComplex)complex.get(propertyName);
      if (complex == null)
        throw new IllegalStateException("Missing property " + name);
    }

    // finally get property and set the value
    Property prop = complex.getProperty(propertyName);
    if (prop == null)
      throw new IllegalStateException("Missing property " + name);
    complex.set(prop, value, cx);
  }

  @Override
  void encode(SyncEncoder out)
    throws Exception
  {
    BValue val = value;
    // A null value means the current value of the named property is sent; this lookup uses name as
    // one slot name, without the path walk done in commit.
    if (val == null) val = component.get(name);
    if (val == null)
    {
      System.out.println("WARNING: SetOp null value: " + name);
      val = BString.DEFAULT;
      // When no value can be found, only a warning is printed and nothing at all is written for
      // this op.
      return;
    }

    // make sure we have op read on component val
    if (val.isComponent() && !out.getPermissionsFor(val.asComponent()).hasOperatorRead())
      throw new SyncOp.SyncOpSecurityException("Missing op read permission on value");

    super.encode(out);
    out.attr("n", name).endAttr().newLine();
    out.key("b");
    out.encode(val);
    // The end tag is the op id cast to a char, so 115 becomes 's'.
    out.end(String.valueOf((char)getId())).newLine();
  }

  @Override
  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    name = in.elem().get("n");
    // next() moves past the element holding "n" to the value written under "b", so the name must
    // be read before decoding the value.
    in.next();
    value = in.decode();
  }

  @Override
  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append("Set: ").append(componentToString())
     .append('.').append(name).append(" -> ").append(value);
    return b.toString();

  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public SetOp(BComponent component, String name, BValue value)
  {
    super(component);
    this.name = name;
    this.value = value;
  }

  public SetOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
  BValue value;
}
