package com.tridium.bql.projection;

import javax.baja.collection.Column;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * ColumnProjectionColumn is a column of a projection that is a plain column of the base table
 * (no expression): it keeps the base column's name, type, flags and facets.
 */
public class ColumnProjectionColumn
  implements Column
{
  public ColumnProjectionColumn(Column base)
  {
    // Every member forwards to base, so any change to the base column shows here.
    this.base = base;
  }

  /** The column of the base table. */
  public Column getBaseColumn() { return base; }

  public String getName() { return base.getName(); }
  public String getDisplayName(Context cx) { return base.getDisplayName(cx); }
  public Type getType() { return base.getType(); }
  public int getFlags() { return base.getFlags(); }
  public BFacets getFacets() { return base.getFacets(); }
  /**
   * Prints as the column name.
   */
  public String toString() { return getName(); }

  private final Column base;
}
