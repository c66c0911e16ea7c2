package com.tridium.bql;

import javax.baja.bql.BqlQuery;
import javax.baja.query.BExpression;
import javax.baja.query.expression.BComparison;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.expression.BLiteralExpression;
import javax.baja.query.expression.BLogicalExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * SelectQuery is a BQL select, "select cols from extent where predicate", the form that
 * BqlQuery.make gives. Besides the parts it tells which ranges of values the predicate allows
 * for a field, so that a database can narrow its scan.
 */
public class SelectQuery
  extends BqlQuery
{
  public SelectQuery(String body)
  {
    // The superclass parses only the part before the order by; that clause is parsed separately by
    // BOrdering.
    super(beforeOrderBy(body));
    this.select = new BSelect(getColumns(), getExtent() == null ? null : new BBqlExtent(getExtent()), getWhere());
    int i = orderByIndex(body);
    // For "select a where b = 1 order by c desc" the text "c desc" is parsed, ordering by c
    // descending.
    if (i >= 0) select.orderBy(BOrdering.parse(body.substring(i + ORDER_BY.length())));
  }

  private static final String ORDER_BY = " order by ";

  /** Where a trailing "order by" clause starts (outside quotes), or -1. */
  private static int orderByIndex(String body)
  {
    // The whole body is scanned and the last match is kept. Each single quote toggles quoting, so
    // a doubled quote toggles twice and leaves quoting unchanged.
    String lower = body.toLowerCase();
    int found = -1;
    boolean quoted = false;
    for (int i = 0; i < lower.length(); ++i)
    {
      char c = lower.charAt(i);
      if (c == '\'') quoted = !quoted;
      else if (!quoted && lower.startsWith(ORDER_BY, i)) found = i;
    }
    return found;
  }

  private static String beforeOrderBy(String body)
  {
    int i = orderByIndex(body);
    return i < 0 ? body : body.substring(0, i);
  }

  /**
   * The parts are copied into a new BSelect, so later where() or orderBy() calls on the given
   * select do not change this query.
   */
  public SelectQuery(BSelect select)
  {
    super(select.toBql(), select.getColumns(), fromType(select.getExtent()),
          select.getExtent().isNull() ? null : select.getExtent().getUnparsed(),
          select.hasPredicate() ? select.getPredicate().getPredicateExpr() : null);
    this.select = new BSelect(select.getColumns(), select.getExtent(),
      select.hasPredicate() ? select.getPredicate().getPredicateExpr() : null);
    this.select.orderBy(select.getOrdering());
  }

  private static Type fromType(BBqlExtent e)
  {
    String s = e.getUnparsed();
    // Extent text without a colon is not looked up as a type, and the type is null.
    if (s.indexOf(':') < 0) return null;
    try { return Sys.getType(s); }
    catch (Exception x) { throw new IllegalArgumentException("Unknown type \"" + s + "\""); }
  }

  public BSelect getSelect() { return select; }

  public boolean hasPredicate() { return getWhere() != null; }

  /**
   * The ranges of the field's values that the predicate allows: a comparison of the field with
   * a literal gives one range ("=" a single value; with exact false also "&lt;", "&lt;=", "&gt;",
   * "&gt;="), "and" intersects and "or" joins the ranges of its sides. Anything else on the
   * field, or a predicate that does not name it, allows all. A literal string is read as a
   * value of the type (for a simple type) before it is used.
   */
  public RangeSet getRange(String field, Type type, boolean exact)
  {
    BExpression w = getWhere();
    return w == null ? RangeSet.all() : range(w, field, type, exact);
  }

  private static RangeSet range(BExpression e, String field, Type type, boolean exact)
  {
    if (e instanceof BLogicalExpression)
    {
      BLogicalExpression l = (BLogicalExpression)e;
      RangeSet a = range(l.getLeft(), field, type, exact);
      RangeSet b = range(l.getRight(), field, type, exact);
      // Any operator other than AND is treated as or.
      return l.getOp().equals(BLogicalExpression.AND) ? a.intersect(b) : a.union(b);
    }
    if (!(e instanceof BComparison)) return RangeSet.all();
    BComparison c = (BComparison)e;
    String op = c.getOp();
    BExpression fe = c.getLeft(), ve = c.getRight();
    if (!(fe instanceof BFieldExpression) && ve instanceof BFieldExpression)
    {
      // literal op field: turn it round
      BExpression t = fe; fe = ve; ve = t;
      // Swapping the sides mirrors the operator, e.g. 5 < x becomes x > 5; = and the other
      // operators stay as they are.
      if (op.equals(BComparison.LT)) op = BComparison.GT;
      else if (op.equals(BComparison.GT)) op = BComparison.LT;
      else if (op.equals(BComparison.LE)) op = BComparison.GE;
      else if (op.equals(BComparison.GE)) op = BComparison.LE;
    }
    if (!(fe instanceof BFieldExpression) || !(ve instanceof BLiteralExpression)) return RangeSet.all();
    if (!((BFieldExpression)fe).getField().equals(field)) return RangeSet.all();
    BObject v = value(((BLiteralExpression)ve).getValue(), type);
    // A literal that cannot be read as the type leaves the field unconstrained.
    if (v == null) return RangeSet.all();
    if (op.equals(BComparison.EQ)) return RangeSet.of(new Range(v, v));
    // With exact set, only = narrows the field. Otherwise strict and non-strict comparisons give
    // the same closed range, e.g. x > 5 gives [5, *].
    if (exact) return RangeSet.all();
    if (op.equals(BComparison.GT) || op.equals(BComparison.GE)) return RangeSet.of(new Range(v, null));
    if (op.equals(BComparison.LT) || op.equals(BComparison.LE)) return RangeSet.of(new Range(null, v));
    return RangeSet.all();
  }

  private static BObject value(BSimple v, Type type)
  {
    // A value that is already of the type is used as it is.
    if (v.getType().is(type)) return v;
    if (v instanceof BString)
    {
      try
      {
        // The type's default instance decodes the string. A decode failure gives null, which
        // leaves the field unconstrained.
        BObject proto = type.getInstance();
        if (proto instanceof BSimple) return ((BSimple)proto).decodeFromString(((BString)v).getString());
      }
      catch (Exception e) { return null; }
    }
    return null;
  }

  private final BSelect select;
}
