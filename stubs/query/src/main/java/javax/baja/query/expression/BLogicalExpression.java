// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BLogicalExpression joins two predicates with "and" or "or"; the right side is evaluated
 * only when the left does not settle the result.
 */
public class BLogicalExpression
  extends BExpression
{
  public static final String AND = "and";
  public static final String OR = "or";

  public static final Property op = newProperty(0, AND, null);
  public static final Property left = newProperty(0, new BLiteralExpression(BBoolean.TRUE), null);
  public static final Property right = newProperty(0, new BLiteralExpression(BBoolean.TRUE), null);

  public String getOp() { return getString(op); }
  public void setOp(String v) { setString(op, v, null); }

  public BExpression getLeft() { return (BExpression)get(left); }
  public void setLeft(BExpression v) { set(left, v, null); }

  public BExpression getRight() { return (BExpression)get(right); }
  public void setRight(BExpression v) { set(right, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLogicalExpression.class);

  public BLogicalExpression() {}

  public BLogicalExpression(BExpression l, String o, BExpression r)
  {
    if (!o.equals(AND) && !o.equals(OR)) throw new IllegalArgumentException("Unknown operator: " + o);
    setLeft(l);
    setOp(o);
    setRight(r);
  }

  public BObject evaluate(BObject target)
  {
    boolean l = getLeft().test(target);
    if (getOp().equals(AND))
      return BBoolean.make(l && getRight().test(target));
    return BBoolean.make(l || getRight().test(target));
  }

  public String toText()
  {
    return "(" + getLeft().toText() + " " + getOp() + " " + getRight().toText() + ")";
  }
}
