/*
 * Holds the two flags that switch a subclass's lower and upper bound on or off, while the bound
 * values and comparisons live in the subclasses. Both flags default to false, so a newly made
 * filter applies neither bound.
 */
package com.tridium.bql.filter;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BRangeFilter is the abstract parent of the range based
 * filters, holding whether the minimum and maximum bounds
 * are enabled.
 */
public abstract class BRangeFilter
  extends BComponent
{

  /**
   * The subclasses test this flag before every lower-bound check; maxEnabled plays the same role
   * for the upper bound.
   */
  public static final Property minEnabled = newProperty(0,false,null);
  public static final Property maxEnabled = newProperty(0,false,null);
  public static final Type TYPE;
  /**
   * Set by the static initializer from the array class's component type, then used to load TYPE.
   */
  static Class typeClass;
  static {{Class<?> c = typeClass; if (c == null) typeClass = c = loadClass("[Lcom.tridium.bql.filter.BRangeFilter;",false);TYPE = Sys.loadType(c);}}
  
  public boolean getMinEnabled() { return getBoolean(minEnabled); }  
  public void setMinEnabled(boolean v) { setBoolean(minEnabled,v,null); }
  
  public boolean getMaxEnabled() { return getBoolean(maxEnabled); }
  public void setMaxEnabled(boolean v) { setBoolean(maxEnabled,v,null); }
  
  public Type getType() { return TYPE; }

  public BRangeFilter() {}

//////////////////////////////////////////////////////////////
// Class
//////////////////////////////////////////////////////////////

  static Class loadClass(String s, boolean incArr)
  {
    // Returns the component type of the named array class; a missing class becomes
    // NoClassDefFoundError with the same message.
    try
    {
      Class c = Class.forName(s); if (!incArr) c = c.getComponentType(); return c;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg); // wrap exception
    }
  }
}
