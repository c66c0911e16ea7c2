// Stands in for a part this project does not ship (query expressions).
package javax.baja.query;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIQueryFilter is a filter that can state itself as a query expression over a given field.
 */
public interface BIQueryFilter
  extends BInterface
{
  /**
   * The predicate of this filter applied to the value of exp, or null when the filter
   * constrains nothing.
   */
  public BExpression getExpression(BExpression exp);

  public static final Type TYPE = Sys.loadType(BIQueryFilter.class);
}
