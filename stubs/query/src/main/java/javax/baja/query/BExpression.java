// Stands in for a part this project does not ship (query expressions).
package javax.baja.query;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BExpression is a node of a query expression: evaluated against a target object it yields a
 * value (a field of the target, a literal, or the boolean result of a predicate).
 */
public abstract class BExpression
  extends BStruct
{
  /**
   * Evaluate this expression against the target; null when a field is missing.
   */
  public abstract BObject evaluate(BObject target);

  /**
   * The expression in query text form, as BQL writes it.
   */
  public abstract String toText();

  /**
   * True when the expression evaluates to BBoolean.TRUE for the target.
   */
  public boolean test(BObject target)
  {
    return evaluate(target) == BBoolean.TRUE;
  }

  public String toString() { return toText(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpression.class);
}
