// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.util;

import javax.baja.query.BExpression;
import javax.baja.query.expression.BComparison;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.query.expression.BLiteralExpression;
import javax.baja.query.expression.BLogicalExpression;
import javax.baja.query.expression.BNotExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;

/**
 * Predicates builds predicate expressions: a field (given by its path or as an expression)
 * compared with a value, and the logical joins of predicates.
 */
public final class Predicates
{
  public static BExpression eq(BExpression exp, BObject v) { return cmp(exp, BComparison.EQ, v); }
  public static BExpression ne(BExpression exp, BObject v) { return cmp(exp, BComparison.NE, v); }
  public static BExpression lt(BExpression exp, BObject v) { return cmp(exp, BComparison.LT, v); }
  public static BExpression le(BExpression exp, BObject v) { return cmp(exp, BComparison.LE, v); }
  public static BExpression gt(BExpression exp, BObject v) { return cmp(exp, BComparison.GT, v); }
  public static BExpression ge(BExpression exp, BObject v) { return cmp(exp, BComparison.GE, v); }
  public static BExpression like(BExpression exp, BObject v) { return cmp(exp, BComparison.LIKE, v); }

  public static BExpression eq(String field, BObject v) { return eq(new BFieldExpression(field), v); }
  public static BExpression ne(String field, BObject v) { return ne(new BFieldExpression(field), v); }
  public static BExpression lt(String field, BObject v) { return lt(new BFieldExpression(field), v); }
  public static BExpression le(String field, BObject v) { return le(new BFieldExpression(field), v); }
  public static BExpression gt(String field, BObject v) { return gt(new BFieldExpression(field), v); }
  public static BExpression ge(String field, BObject v) { return ge(new BFieldExpression(field), v); }
  public static BExpression like(String field, BObject v) { return like(new BFieldExpression(field), v); }

  public static BExpression and(BExpression a, BExpression b)
  {
    return new BLogicalExpression(a, BLogicalExpression.AND, b);
  }

  public static BExpression or(BExpression a, BExpression b)
  {
    return new BLogicalExpression(a, BLogicalExpression.OR, b);
  }

  public static BExpression not(BExpression a)
  {
    return new BNotExpression(a);
  }

  private static BExpression cmp(BExpression exp, String op, BObject v)
  {
    if (!(v instanceof BSimple)) throw new IllegalArgumentException("Not a simple value: " + v);
    return new BComparison(exp, op, new BLiteralExpression((BSimple)v));
  }

  private Predicates() {}
}
