package com.tridium.data;

import java.util.Hashtable;
import java.util.Vector;

import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;

/**
 * Keeps columns both in order and by name; a repeated name adds a second entry while the name
 * lookup returns the later column.
 */
public class DataColumnList
  implements ColumnList
{
  public DataColumnList()
  {
    list = new Vector(5);
    table = new Hashtable();
  }

  /** Get the number of columns. */
  public int size()
  {
    return list.size();
  }

  /** Return a column by ordinal position. */
  public Column get(int index)
  {
    return list.elementAt(index);
  }

  /** Return a column by name. */
  public Column get(String name)
  {
    return table.get(name);
  }

  /** Return the index of the column with the specified name. */
  public int indexOf(String name)
  {
    // Scans in order, so with repeated names the first index is found, which can differ from
    // get(name).
    int size = list.size();
    for(int i=0; i<size; ++i)
      if (list.elementAt(i).getName().equals(name))
        return i;
    return -1;
  }

  /** Add a column to the list. */
  public void addColumn(Column c)
  {
    list.addElement(c);
    // Putting a null name into a Hashtable throws NullPointerException.
    table.put(c.getName(), c);
  }

  /** Return the list of columns. */
  public Column[] list()
  {
    Column[] a = new Column[list.size()];
    list.copyInto(a);
    return a;
  }

  private Vector<Column> list;
  private Hashtable<String,Column> table;
}
