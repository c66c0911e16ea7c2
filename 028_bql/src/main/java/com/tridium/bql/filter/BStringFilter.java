package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.bql.BqlQuery;
import javax.baja.query.BExpression;
import javax.baja.query.BIQueryFilter;
import javax.baja.query.expression.BComparison;
import javax.baja.query.util.Predicates;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStringFilter matches string values against a pattern: exactly or
 * "like" (with * and ? wildcards), keeping (include) or dropping the
 * values that match.  An empty pattern constrains nothing.  Without
 * matchCase, accept ignores case; a query predicate compares as BQL
 * does, case sensitively.
 */
public class BStringFilter
  extends BComponent
  implements BIBqlFilter, BIQueryFilter
{
  public static final Property pattern = newProperty(0, "", null);
  public static final Property exact = newProperty(0, true, null);
  public static final Property include = newProperty(0, true, null);
  public static final Property matchCase = newProperty(0, true, null);

  public String getPattern() { return getString(pattern); }
  public void setPattern(String v) { setString(pattern, v, null); }
  public boolean getExact() { return getBoolean(exact); }
  public void setExact(boolean v) { setBoolean(exact, v, null); }
  public boolean getInclude() { return getBoolean(include); }
  public void setInclude(boolean v) { setBoolean(include, v, null); }
  public boolean getMatchCase() { return getBoolean(matchCase); }
  public void setMatchCase(boolean v) { setBoolean(matchCase, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStringFilter.class);

  public BStringFilter() {}

  public void init(BObject type) {}

  public String getPredicate(String prop)
  {
    String p = getPattern();
    // An empty pattern gives no predicate and no expression, and accept passes everything.
    if (p.length() == 0) return null;
    // The pattern is turned into a BQL string literal for the query text.
    String lit = BqlQuery.toBqlLiteral(BString.make(p));
    if (getExact())
      return prop + (getInclude() ? " = " : " != ") + lit;
    String like = prop + " like " + lit;
    return getInclude() ? like : "not " + like;
  }

  public BExpression getExpression(BExpression exp)
  {
    String p = getPattern();
    if (p.length() == 0) return null;
    BString v = BString.make(p);
    // Excluding an exact pattern uses ne; excluding a like pattern wraps it in not.
    if (getExact()) return getInclude() ? Predicates.eq(exp, v) : Predicates.ne(exp, v);
    BExpression like = Predicates.like(exp, v);
    return getInclude() ? like : Predicates.not(like);
  }

  public boolean accept(BObject value)
  {
    String p = getPattern();
    if (p.length() == 0) return true;
    // A null value is compared as the empty string.
    String s = value == null ? "" : value.toString();
    // Both sides are lower-cased, so neither pattern nor value keeps its case.
    if (!getMatchCase()) { s = s.toLowerCase(); p = p.toLowerCase(); }
    boolean match = getExact() ? s.equals(p) : BComparison.like(s, p);
    // A match passes an include filter and fails an exclude one; no match does the reverse.
    return match == getInclude();
  }
}
