package com.tridium.bql.collection;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;

/**
 * BqlColumnList is the ordered columns of a query result.
 */
public class BqlColumnList
  implements ColumnList
{
  public BqlColumnList(BqlColumn[] columns)
  {
    // The array is copied, so changes to the caller's array have no effect here.
    this.columns = columns.clone();
  }

  public int size() { return columns.length; }

  public Column get(int index) { return columns[index]; }

  public Column get(String name)
  {
    int i = indexOf(name);
    return i < 0 ? null : columns[i];
  }

  public int indexOf(String name)
  {
    // Names must match exactly, and when names repeat the first match wins.
    for (int i=0; i<columns.length; ++i)
      if (columns[i].getName().equals(name)) return i;
    return -1;
  }

  public Column[] list() { return (Column[])columns.clone(); }

  private final BqlColumn[] columns;
}
