package com.tridium.bql.collection;

import javax.baja.collection.Column;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIBoolean;
import javax.baja.sys.BINumeric;
import javax.baja.sys.BNumber;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

/**
 * BqlColumn is a column of a query result that reads its value from a row object.
 */
public abstract class BqlColumn
  implements Column
{
  protected BqlColumn(String name, Type type)
  {
    this.name = name;
    this.type = type;
  }

  /**
   * The value of this column in the row.
   */
  public abstract BObject get(Object row);

  public String getString(Object row)
  {
    BObject v = get(row);
    // A null value reads as an empty string, and a BString reads as its raw text.
    if (v == null) return "";
    if (v instanceof BString) return ((BString)v).getString();
    return v.toString();
  }

  public double getDouble(Object row)
  {
    BObject v = get(row);
    // Values that are not numbers, null included, throw ClassCastException naming the column.
    if (v instanceof BNumber) return ((BNumber)v).getDouble();
    if (v instanceof BINumeric) return ((BINumeric)v).getNumeric();
    throw new ClassCastException("Not a number: " + name);
  }

  public float getFloat(Object row) { return (float)getDouble(row); }

  /**
   * Narrowing casts truncate toward zero, e.g. 2.9 gives 2 and -2.9 gives -2.
   */
  public int getInt(Object row) { return (int)getDouble(row); }

  public long getLong(Object row) { return (long)getDouble(row); }

  public boolean getBoolean(Object row)
  {
    BObject v = get(row);
    if (v instanceof BIBoolean) return ((BIBoolean)v).getBoolean();
    throw new ClassCastException("Not a boolean: " + name);
  }

  public int getFlags(Object row) { return getFlags(); }

  public BFacets getFacets(Object row) { return getFacets(); }

  public String getName() { return name; }

  public String getDisplayName(Context cx) { return name; }

  public Type getType() { return type; }

  /**
   * The defaults are no flags and null facets; subclasses override them.
   */
  public int getFlags() { return 0; }

  public BFacets getFacets() { return BFacets.NULL; }

  public String toString() { return name; }

  private final String name;
  private final Type type;
}
