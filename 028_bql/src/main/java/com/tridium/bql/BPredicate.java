package com.tridium.bql;

import javax.baja.query.BExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPredicate is the where clause of a select.
 */
public class BPredicate
  extends BObject
{
  /**
   * expr may be null, which means there is no where clause; toString then gives an empty string.
   */
  public BPredicate(BExpression expr) { this.expr = expr; }

  public BPredicate() { this(null); }

  public BExpression getPredicateExpr() { return expr; }

  public String toString() { return expr == null ? "" : expr.toText(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPredicate.class);

  private final BExpression expr;
}
