// Stands in for a part this project does not ship (query expressions).
package javax.baja.query;

import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BOrderByColumn is one column of an "order by" clause: the expression sorted on and the
 * direction. Text form: the expression, followed by " desc" when descending.
 */
public class BOrderByColumn
  extends BStruct
{
  public static final Property ascending = newProperty(0, true, null);
  public boolean isAscending() { return getBoolean(ascending); }
  public void setAscending(boolean v) { setBoolean(ascending, v, null); }

  public BOrderByColumn() {}

  public BOrderByColumn(BExpression column, boolean ascending)
  {
    this.column = column;
    setAscending(ascending);
  }

  /** The expression the rows are sorted on. */
  public BExpression getColumnExpression() { return column; }

  public String toText()
  {
    return (column == null ? "" : column.toText()) + (isAscending() ? "" : " desc");
  }

  public String toString() { return toText(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOrderByColumn.class);

  private BExpression column;
}
