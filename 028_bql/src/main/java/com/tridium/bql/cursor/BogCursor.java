package com.tridium.bql.cursor;

import java.util.ArrayList;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * BogCursor walks the components of a tree depth first, from the
 * root down to a depth, and stops at each one of the given types
 * (all components if types is null).  With descend false, the
 * components beneath a match are not walked.
 */
public class BogCursor
{
  public BogCursor(BComponent root, int depth, Type[] types, boolean descend, Context cx)
  {
    this.types = types;
    this.descend = descend;
    // The root is at level 0. A depth below 0 pushes nothing, so next() returns false at once.
    push(root, 0, depth);
  }

  /**
   * Move to the next component of the types; false when there is none.
   */
  public boolean next()
  {
    while (stack.size() > 0)
    {
      Object[] top = (Object[])stack.remove(stack.size() - 1);
      BComponent c = (BComponent)top[0];
      int level = ((Integer)top[1]).intValue();
      int depth = ((Integer)top[2]).intValue();
      boolean match = matches(c);
      // A component that doesn't match is always walked into. A match is walked into only when
      // descend is true.
      if (!match || descend)
      {
        BComponent[] kids = c.getChildComponents();
        // Children are pushed last first, so the first child is popped first and the walk stays
        // depth first in child order.
        for (int i=kids.length-1; i>=0; --i) push(kids[i], level + 1, depth);
      }
      // The children are already on the stack, so the next call goes on beneath or after this
      // match.
      if (match) { current = c; return true; }
    }
    current = null;
    return false;
  }

  /**
   * The component the cursor stands on.
   */
  public BComponent get()
  {
    return current;
  }

  private boolean matches(BComponent c)
  {
    if (types == null) return true;
    for (int i=0; i<types.length; ++i)
      if (c.getType().is(types[i])) return true;
    return false;
  }

  private void push(BComponent c, int level, int depth)
  {
    // Nothing deeper than depth is pushed, and a null root ends the walk at once.
    if (c == null || level > depth) return;
    stack.add(new Object[] { c, Integer.valueOf(level), Integer.valueOf(depth) });
  }

  private final Type[] types;
  private final boolean descend;
  private final ArrayList stack = new ArrayList();
  private BComponent current;
}
