// Stands in for a part this project does not ship (query expressions).
package javax.baja.query.util;

import javax.baja.query.BExpression;

/**
 * Exprs builds expressions step by step: Exprs.builder(a).and(b).getExpression().
 */
public final class Exprs
{
  public static Builder builder(BExpression start) { return new Builder(start); }

  public static final class Builder
  {
    Builder(BExpression start) { this.expr = start; }

    public Builder and(BExpression e) { expr = Predicates.and(expr, e); return this; }

    public BExpression getExpression() { return expr; }

    private BExpression expr;
  }

  private Exprs() {}
}
