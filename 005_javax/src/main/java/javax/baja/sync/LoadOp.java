package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * Sync operation that loads the current state of a component:
 * its encoding carries the component with its properties, and
 * committing it brings the component of the receiving space up
 * to that state (properties set, dynamic properties added and
 * removed to match).  Loads are applied before all other ops.
 */
public class LoadOp extends SyncOp
{
  public int getId() { return 108; }

  /**
   * Get the loaded state, after decoding.
   */
  public BComponent getLoaded() { return loaded; }

  void commit(SyncBuffer buffer, BComponentSpace source, Context cx)
    throws Exception
  {
    // Nothing to apply without a decoded state, or when the loaded state is the component itself.
    if (loaded == null || loaded == component) return;

    // set or add each property of the loaded state
    Property[] props = loaded.getPropertiesArray();
    for (int i=0; i<props.length; ++i)
    {
      Property lp = props[i];
      BValue value = loaded.get(lp);
      Property p = component.getProperty(lp.getName());
      if (p == null)
      {
        // A property the component lacks is added with the loaded flags and facets and a newCopy
        // of the value.
        component.add(lp.getName(), value.newCopy(), loaded.getFlags(lp), loaded.getSlotFacets(lp), cx);
      }
      else if (value.isSimple())
      {
        // Only simple values are set, and only when they differ; an existing property with a
        // complex value is left as it is.
        if (!value.equals(component.get(p))) component.set(p, value, cx);
      }
    }

    // remove dynamic properties the loaded state does not have
    Property[] dyn = component.getDynamicPropertiesArray();
    // Removal runs after the set and add pass, and only dynamic properties are ever removed.
    for (int i=0; i<dyn.length; ++i)
      if (loaded.getProperty(dyn[i].getName()) == null)
        component.remove(dyn[i], cx);
  }

  void encode(SyncEncoder out)
    throws Exception
  {
    super.encode(out);
    out.endAttr().newLine();
    out.key("b");
    // The whole component is encoded; decode reads it back as the loaded state.
    out.encode(component);
    out.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace source, SyncDecoder in)
    throws Exception
  {
    super.decode(buffer, source, in);
    // the component state is the nested element
    in.next();
    // Encode writes a component here, so the cast holds for its own output.
    loaded = (BComponent)in.decode();
  }

  public String toString()
  {
    return new StringBuffer("Load: ").append(componentToString()).toString();
  }

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public LoadOp(BComponent component)
  {
    super(component);
  }

  /**
   * For decoding; decode fills the loaded state.
   */
  public LoadOp() {}

//////////////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////////////

  BComponent loaded;
}
