package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

/**
 * Sync operation that adds a dynamic property with its flags,
 * facets and value.
 */
public class AddOp extends SyncOp
{
  public int getId() { return 97; }

  public String getSlotName() { return name; }

  public BValue getValue() { return value; }

  public int getFlags() { return flags; }

  public BFacets getFacets() { return facets; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    component.add(name, value, flags, facets, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    // A null name is left out, and decode reads a missing "n" back as null.
    if (name != null) out.attr("n", name);
    out.attr("f", Flags.encodeToString(flags));
    // endAttr rather than end, because the value follows as a nested element.
    out.attr("x", facets.encodeToString()).endAttr().newLine();
    out.key("b");
    out.encode(value);
    // The element is closed with the op id written as one character.
    out.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    ValueDocDecoder.IElement xml = in.elem();
    name   = xml.get("n", null);
    // Flags travel as their string encoding, both ways.
    flags  = Flags.decodeFromString(xml.get("f"));
    facets = BFacets.make(xml.get("x"));
    // the value is the nested element
    in.next();
    value = in.decode();
  }

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append("Add: ").append(componentToString())
     .append('.').append(name).append(" = ").append(value);
    return b.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public AddOp(BComponent component, String name, BValue value, int flags, BFacets facets)
  {
    super(component);
    this.name = name;
    this.value = value;
    this.flags = flags;
    // Null facets become BFacets.NULL, so encode can always write them.
    this.facets = facets == null ? BFacets.NULL : facets;
  }

  /**
   * For decoding; decode fills the fields.
   */
  public AddOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
  BValue value;
  int flags;
  BFacets facets = BFacets.NULL;
}
