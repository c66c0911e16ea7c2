/*
 * Keeps a configuration as properties on a vector and copies it to and from objects that implement
 * IConfigurable. make builds a new instance from typeSpec and fills it through syncTo, while
 * syncFrom rebuilds this vector's properties from an object's listed config. Targets that are not
 * IConfigurable need subclasses to override both sync methods. A change to typeSpec calls the
 * configChanged hook.
 */
package javax.baja.util;

import javax.baja.naming.SlotPath;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BTypeConfig is the base class for a group of configuration properties
 * used to represent a flattened version of complex objects
 */
public abstract class BTypeConfig
  extends BVector
{

////////////////////////////////////////////////////////////////
// Property "typeSpec"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code typeSpec} property.
   * @see #getTypeSpec
   * @see #setTypeSpec
   */
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);
  
  /**
   * Get the {@code typeSpec} property.
   * @see #typeSpec
   */
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
  
  /**
   * Set the {@code typeSpec} property.
   * @see #typeSpec
   */
  public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

//////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////
  
  /**
   * Class Type for BTypeConfig.
   */
  public static final Type TYPE = Sys.loadType(BTypeConfig.class);
  
  /**
   * Get the runtime
   * Type for BTypeConfig.
   */
  public Type getType() { return TYPE; }

////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////

  public abstract TypeInfo getTargetType();

////////////////////////////////////////////////////////////////
// Make
////////////////////////////////////////////////////////////////

  public BObject make()
  {
    BObject result = getTypeSpec().getInstance();
    // Runs after getInstance so the new object gets the stored values; a target that is not
    // IConfigurable makes this throw unless syncTo is overridden.
    syncTo(result);
    return result;
  }

  public void syncTo(BObject obj)
  {
    if (!(obj instanceof IConfigurable))
      throw new UnsupportedOperationException("Must override syncTo() if not using IConfigurable");

    IConfigurable li = (IConfigurable)obj;
    // The object's own name list decides which values are pushed, not this vector's properties.
    String[] lnames = li.listConfig();
    for (int i = 0; i < lnames.length; ++i)
    {
      String name = lnames[i];
      // Looks up the name exactly as listed; names with no matching property are skipped and the
      // object keeps its current value for them.
      Property p = getProperty(name);
      if (p != null) li.setConfig(name, get(p));
    }
  }


  public void syncFrom(BObject obj)
  {
    if (!(obj instanceof IConfigurable))
      throw new UnsupportedOperationException("Must override syncFrom() if not using IConfigurable");
    // Clears earlier entries first so they do not remain next to the newly added ones.
    removeAll();

    IConfigurable li = (IConfigurable)obj;
    String[] lnames = li.listConfig();
    for (int i = 0; i < lnames.length; ++i)
    {
      String name = lnames[i];

      BValue value = li.getConfig(name);
      BFacets facets = li.getConfigFacets(name);
      
      // The config name is escaped into a slot name, and the object's facets are attached to the
      // new property.
      add(SlotPath.escape(name),
          value,
          1,
          facets,null);
    }
  }

////////////////////////////////////////////////////////////////
// Subclass Hooks
////////////////////////////////////////////////////////////////

  public void changed(Property property, Context cx)
  {
    // Lets the base class handle the change before the hook runs.
    super.changed(property, cx);
    
    // Only a typeSpec change fires the hook; edits to other config properties do not.
    if (property.equals(typeSpec)) configChanged();
  }

  /**
   * Empty by default; subclasses override it to react when the target type changes.
   */
  public void configChanged()
  {
  }

////////////////////////////////////////////////////////////////
// IConfigurable
////////////////////////////////////////////////////////////////

  public interface IConfigurable
  {
    /**
     * Both syncTo and syncFrom walk this list, so it sets which names are copied either way.
     */
    public String[] listConfig();
    public BValue getConfig(String name);
    public BFacets getConfigFacets(String name);
    public void setConfig(String name, BValue value);
  }
}
