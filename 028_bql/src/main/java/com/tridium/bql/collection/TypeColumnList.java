package com.tridium.bql.collection;

import java.util.ArrayList;

import javax.baja.sys.BComplex;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

/**
 * TypeColumnList is one column for each property that instances of a type have (the frozen
 * properties of its default instance), optionally limited to the given property names.
 */
public class TypeColumnList
  extends BqlColumnList
{
  public TypeColumnList(Type type, String[] names)
  {
    super(columnsOf(type, names));
  }

  private static BqlColumn[] columnsOf(Type type, String[] names)
  {
    ArrayList cols = new ArrayList();
    // Columns come from the properties of the type's default instance. A type whose instance is
    // not a BComplex gives no columns.
    Object inst = type.getInstance();
    if (inst instanceof BComplex)
    {
      Property[] props = ((BComplex)inst).getPropertiesArray();
      for (int i = 0; i < props.length; ++i)
      {
        // Columns keep the property order, not the order of names, and names that match no
        // property are ignored.
        if (names != null && indexOf(names, props[i].getName()) < 0) continue;
        cols.add(new PropertyColumn(props[i]));
      }
    }
    return (BqlColumn[])cols.toArray(new BqlColumn[cols.size()]);
  }

  private static int indexOf(String[] names, String n)
  {
    for (int i = 0; i < names.length; ++i) if (names[i].equals(n)) return i;
    return -1;
  }
}
