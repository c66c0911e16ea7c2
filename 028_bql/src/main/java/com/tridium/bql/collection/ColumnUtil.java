package com.tridium.bql.collection;

import javax.baja.collection.ColumnList;
import javax.baja.sys.Type;

/**
 * ColumnUtil makes column lists for tables of components.
 */
public class ColumnUtil
{
  /**
   * One column for each property of the type.
   */
  public static ColumnList getPropertyColumns(Type type)
  {
    // Passing null as names keeps every property of the type.
    return new TypeColumnList(type, null);
  }
}
