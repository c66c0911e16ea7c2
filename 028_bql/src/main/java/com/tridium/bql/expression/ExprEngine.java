package com.tridium.bql.expression;

import javax.baja.query.BExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;

/**
 * ExprEngine evaluates query expressions.
 */
public final class ExprEngine
{
  /**
   * Evaluate the expression once against base; null when it names something base lacks.
   */
  public static BObject instantEval(BExpression expr, BObject base, Context cx)
  {
    // Paths are evaluated through BPath's context form; any other expression is evaluated without
    // the context.
    if (expr instanceof BPath) return ((BPath)expr).evaluate(base, cx);
    return expr.evaluate(base);
  }

  private ExprEngine() {}
}
