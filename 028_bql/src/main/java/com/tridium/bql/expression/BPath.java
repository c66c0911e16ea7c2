package com.tridium.bql.expression;

import javax.baja.query.expression.BFieldExpression;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPath is a BQL path expression: property names joined by '.', e.g. "out.value", evaluated
 * step by step from the target (null when a step is missing).
 */
public class BPath
  extends BFieldExpression
{
  public BPath() {}

  public BPath(String path)
  {
    super(path);
  }

  /** Evaluate against the target in the context. */
  public BObject evaluate(BObject target, Context cx)
  {
    // The context is not used; this gives the same result as evaluate(target).
    return evaluate(target);
  }

  /** The path itself (its steps and their display names). */
  public BPath getPath() { return this; }

  /** The steps of the path. */
  public String[] getSteps()
  {
    String p = getField();
    // An empty path has no steps rather than one empty step. "out.value" gives {"out", "value"}.
    return p.length() == 0 ? new String[0] : p.split("\\.");
  }

  /**
   * The display name of the path's last slot, as the object that holds it names it when the
   * path is followed from base; the last step's name when that slot is not found.
   */
  public String getDisplayName(BObject base, Context cx)
  {
    String[] steps = getSteps();
    if (steps.length == 0) return "";
    BObject cur = base;
    // Walks all steps but the last. A missing slot or a non-property slot sets cur to null, and a
    // value that is not complex stops the walk.
    for (int i = 0; i < steps.length - 1 && cur instanceof BComplex; ++i)
    {
      Slot s = ((BComplex)cur).getSlot(steps[i]);
      cur = (s != null && s.isProperty()) ? ((BComplex)cur).get((Property)s) : null;
    }
    String last = steps[steps.length - 1];
    if (cur instanceof BComplex)
    {
      Slot s = ((BComplex)cur).getSlot(last);
      // The display name comes from the object holding the last slot, so it can differ from the
      // step name.
      if (s != null) return ((BComplex)cur).getDisplayName(s, cx);
    }
    // Falls back to the raw step name when the walk broke off or the last slot is missing.
    return last;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPath.class);
}
