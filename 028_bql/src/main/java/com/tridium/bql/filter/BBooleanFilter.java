package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.query.BExpression;
import javax.baja.query.BIQueryFilter;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBooleanFilter keeps the boolean values equal to its value.
 */
public class BBooleanFilter
  extends BComponent
  implements BIBqlFilter, BIQueryFilter
{
  public static final Property value = newProperty(0, true, null);

  public boolean getValue() { return getBoolean(value); }
  public void setValue(boolean v) { setBoolean(value, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBooleanFilter.class);

  public BBooleanFilter() {}

  public void init(BObject type)
  {
    // Starts from the value's own boolean, so the new filter keeps what it was made from.
    if (type instanceof BIBoolean) setValue(((BIBoolean)type).getBoolean());
  }

  public String getPredicate(String prop)
  {
    // Always constrains. Prop "out" with value false gives "out = false".
    return prop + " = " + getValue();
  }

  public BExpression getExpression(BExpression exp)
  {
    return Predicates.eq(exp, BBoolean.make(getValue()));
  }

  public boolean accept(BObject v)
  {
    // Values that are not booleans never pass.
    return v instanceof BIBoolean && ((BIBoolean)v).getBoolean() == getValue();
  }
}
