/*
 * Filters int values against a lower and an upper bound, each used only when its inherited enabled
 * flag is set. getPredicate renders the enabled bounds as BQL text, getExpression builds the
 * matching query-engine predicate over a given expression, and accept tests a single value
 * directly. All three read the same properties, so the text, expression and direct test stay in
 * step.
 */
package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.query.BExpression;
import javax.baja.query.BIQueryFilter;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIntegerFilter is a range filter over integer values.
 */
public class BIntegerFilter
  extends BRangeFilter
  implements BIBqlFilter, BIQueryFilter
{
  /**
   * Both bounds default to 0; once its flag is enabled, that zero is a real bound and not an unset
   * value.
   */
  public static final Property minValue = newProperty(0,0,null);
  public static final Property maxValue = newProperty(0,0,null);
  public static final Type TYPE;
  /**
   * Set by the static initializer from the array class's component type, then used to load TYPE.
   */
  static Class typeClass;
  static {{Class<?> c = typeClass; if (c == null) typeClass = c = loadClass("[Lcom.tridium.bql.filter.BIntegerFilter;",false);TYPE = Sys.loadType(c);}}
  
  public int getMinValue() { return getInt(minValue); }
  public void setMinValue(int v) { setInt(minValue,v,null); }

  public int getMaxValue() { return getInt(maxValue); }  
  public void setMaxValue(int v) { setInt(maxValue,v,null); }
  
  public Type getType() { return TYPE; }  
  
  /**
   * The bounds are plain stored values, so there is nothing to compute; the argument is not read.
   */
  public void init(BObject type) { }
  
  public String getPredicate(String prop)
  {
    int min = getMinValue();
    int max = getMaxValue();
    // With both flags off the filter adds no condition and callers get null.
    if (!getMinEnabled() && !getMaxEnabled()) return null;
    StringBuffer s = new StringBuffer(64);
    if (getMinEnabled())
    {
      s.append(prop);
      s.append(" >= ");
      // If encoding throws, the stack trace is printed and the text "error" stands in for the
      // number, so a predicate is still returned.
      try { s.append(BInteger.make(min).encodeToString()); }
      catch (Exception e) { e.printStackTrace(); s.append("error"); }
    }
    if (getMaxEnabled())
    {
      // The joiner is written only when a lower-bound clause is already in the buffer.
      if (s.length() != 0)
        s.append(" and ");
      s.append(prop);
      s.append(" <= ");
      try { s.append(BInteger.make(max).encodeToString()); }
      catch (Exception e) { e.printStackTrace(); s.append("error"); }
    }
    return s.toString();
  }

  /**
   * Convert the filter into a query expression that
   * can be used with the query engine.
   */
  public BExpression getExpression(BExpression exp)
  {
    BInteger min = BInteger.make(getMinValue());
    BInteger max = BInteger.make(getMaxValue());

    if (!getMinEnabled() && !getMaxEnabled()) return null;
    // With both bounds enabled, the and node takes the original exp on the ge side and a newCopy
    // of it on the le side.
    if (getMinEnabled() && !getMaxEnabled())
    {
      return Predicates.ge(exp, min);
    }
    else
    if (getMaxEnabled() && !getMinEnabled())
    {
      return Predicates.le(exp, max);
    }
    else
    {
      return Predicates.and(
        Predicates.ge(exp, min),
        Predicates.le((BExpression)exp.newCopy(), max));
    }
  }

 /**
  * Return if this particular object
  * is in range for this ranged filter.
  */
  public boolean accept(BObject o)
  {
    // Both bounds are inclusive: with min 5 and max 10 both enabled, 5 and 10 pass while 4 and 11
    // fail. A non-BInteger argument fails the cast with ClassCastException.
    int val = ((BInteger)o).getInt();
    int min = getMinValue();
    int max = getMaxValue();
    boolean passed = true;
    if (getMinEnabled() && val < min) passed = false;
    if (getMaxEnabled() && val > max) passed = false;
    return passed;
  }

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
