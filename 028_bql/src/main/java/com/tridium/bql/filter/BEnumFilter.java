package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.query.BExpression;
import javax.baja.query.BIQueryFilter;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BIEnum;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BVector;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnumFilter keeps the enum values that are one of its chosen values
 * (enumValues, a vector of enums of enumType's range).  With none
 * chosen it constrains nothing.
 */
public class BEnumFilter
  extends BComponent
  implements BIBqlFilter, BIQueryFilter
{
  public static final Property enumType = newProperty(0, BDynamicEnum.DEFAULT, null);
  public static final Property enumValues = newProperty(0, new BVector(), null);

  public BEnum getEnumType() { return (BEnum)get(enumType); }
  public void setEnumType(BEnum v) { set(enumType, v, null); }
  public BVector getEnumValues() { return (BVector)get(enumValues); }
  public void setEnumValues(BVector v) { set(enumValues, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumFilter.class);

  public BEnumFilter() {}

  public void init(BObject type)
  {
    if (type instanceof BIEnum) setEnumType(((BIEnum)type).getEnum());
  }

  BEnum[] chosen()
  {
    // Only the BEnum children of the vector count as chosen; anything else in it is ignored.
    return (BEnum[])getEnumValues().getChildren(BEnum.class);
  }

  public String getPredicate(String prop)
  {
    BEnum[] e = chosen();
    // Nothing chosen gives no predicate, and accept then takes every value.
    if (e.length == 0) return null;
    StringBuffer s = new StringBuffer();
    // Parentheses go only around an or of several, so the result stays one term when joined with
    // and: "mode = 'auto'" or "(mode = 'auto' or mode = 'off')".
    if (e.length > 1) s.append('(');
    for(int i=0; i<e.length; ++i)
    {
      if (i > 0) s.append(" or ");
      // A quote in a tag is doubled so it stays inside the literal.
      s.append(prop).append(" = '").append(e[i].getTag().replace("'", "''")).append('\'');
    }
    if (e.length > 1) s.append(')');
    return s.toString();
  }

  public BExpression getExpression(BExpression exp)
  {
    BEnum[] e = chosen();
    if (e.length == 0) return null;
    BExpression r = null;
    for(int i=0; i<e.length; ++i)
    {
      // The first comparison takes exp itself and each later one a copy, so one expression node
      // never sits in two places of the tree.
      BExpression x = Predicates.eq(i == 0 ? exp : (BExpression)exp.newCopy(), BString.make(e[i].getTag()));
      r = r == null ? x : Predicates.or(r, x);
    }
    return r;
  }

  public boolean accept(BObject v)
  {
    BEnum[] e = chosen();
    if (e.length == 0) return true;
    // With something chosen, a value that is not an enum fails.
    if (!(v instanceof BIEnum)) return false;
    // Compared by ordinal, not by tag as in the predicate and expression, so a value with a
    // matching ordinal passes whatever its tag.
    int ord = ((BIEnum)v).getEnum().getOrdinal();
    for(int i=0; i<e.length; ++i)
      if (e[i].getOrdinal() == ord) return true;
    return false;
  }
}
