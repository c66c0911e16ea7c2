/*
 * Sync operation that sets the facets on a named slot of a component. Encode writes the slot name
 * as "n" and the facets as their encoded string "x". Decode reads both back and rebuilds the
 * facets with BFacets.make. Commit then looks up the slot by name and applies the facets to it.
 */
package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

public class SetFacetsOp extends SyncOp
{
  public int getId() { return 120; }

  public String getSlotName() { return name; }

  public BFacets getFacets() { return facets; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // Uses getSlot rather than getProperty, so the name may refer to any kind of slot; the lookup
    // result goes to setFacets without a null check here.
    component.setFacets(component.getSlot(name), facets, cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.attr("n", name);
    // Facets cross as a string that decode parses with BFacets.make, so encodeToString and make
    // must stay inverse for the value to survive the trip.
    out.attr("x", facets.encodeToString()).end().newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    ValueDocDecoder.IElement in2 = in.elem();
    name   = in2.get("n");
    facets = BFacets.make(in2.get("x"));
  }

  public String toString()
  {
    StringBuffer b = new StringBuffer();
    b.append("SetFacets: ").append(componentToString())
     .append('.').append(name).append(" -> ").append(facets);
    return b.toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public SetFacetsOp(BComponent component, String name, BFacets facets)
  {
    super(component);
    this.name = name;
    this.facets = facets;
  }

  public SetFacetsOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  String name;
  BFacets facets;
}
