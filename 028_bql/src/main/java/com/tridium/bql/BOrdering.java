package com.tridium.bql;

import javax.baja.query.BOrderByColumn;
import javax.baja.query.expression.BFieldExpression;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrdering is the "order by" clause of a select: its columns in order.
 */
public class BOrdering
  extends BObject
{
  public BOrdering(BOrderByColumn[] columns)
  {
    // The array is cloned, so later changes to the caller's array do not reach this ordering.
    this.columns = columns.clone();
  }

  /**
   * Parse the text after "order by": comma separated fields, each optionally followed by "asc"
   * or "desc", e.g. "timestamp desc, value".
   */
  public static BOrdering parse(String text)
  {
    // Commas may have whitespace around them. An empty text gives one empty part, and the check
    // below rejects it.
    String[] parts = text.trim().split("\\s*,\\s*");
    BOrderByColumn[] cols = new BOrderByColumn[parts.length];
    for (int i = 0; i < parts.length; ++i)
    {
      String[] w = parts[i].trim().split("\\s+");
      // Each column is a field name with at most one direction word. A column without a direction
      // sorts ascending.
      if (w.length == 0 || w[0].length() == 0 || w.length > 2)
        throw new IllegalArgumentException("Invalid order by column \"" + parts[i] + "\"");
      boolean asc = true;
      if (w.length == 2)
      {
        if (w[1].equalsIgnoreCase("desc")) asc = false;
        else if (!w[1].equalsIgnoreCase("asc"))
          throw new IllegalArgumentException("Invalid order by direction \"" + w[1] + "\"");
      }
      cols[i] = new BOrderByColumn(new BFieldExpression(w[0]), asc);
    }
    return new BOrdering(cols);
  }

  /**
   * Returns a copy, so callers cannot reorder the clause.
   */
  public BOrderByColumn[] getOrderByColumns() { return columns.clone(); }

  /** The clause as BQL text (without "order by"). */
  public String toBql()
  {
    StringBuffer s = new StringBuffer();
    for (int i = 0; i < columns.length; ++i)
    {
      if (i > 0) s.append(", ");
      s.append(columns[i].toText());
    }
    return s.toString();
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrdering.class);

  private final BOrderByColumn[] columns;
}
