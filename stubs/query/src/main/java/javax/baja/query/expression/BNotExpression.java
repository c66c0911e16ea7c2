// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNotExpression negates a predicate.
 */
public class BNotExpression
  extends BExpression
{
  public static final Property operand = newProperty(0, new BLiteralExpression(BBoolean.TRUE), null);

  public BExpression getOperand() { return (BExpression)get(operand); }
  public void setOperand(BExpression v) { set(operand, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNotExpression.class);

  public BNotExpression() {}

  public BNotExpression(BExpression e) { setOperand(e); }

  public BObject evaluate(BObject target)
  {
    return BBoolean.make(!getOperand().test(target));
  }

  public String toText() { return "not (" + getOperand().toText() + ")"; }
}
