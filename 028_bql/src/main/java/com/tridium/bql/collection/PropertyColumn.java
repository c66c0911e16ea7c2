package com.tridium.bql.collection;

import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/**
 * PropertyColumn reads one property of each row (a BComplex of the property's type).
 */
public class PropertyColumn
  extends BqlColumn
{
  public PropertyColumn(Property p)
  {
    super(p.getName(), p.getType());
    this.property = p;
  }

  /**
   * A column of the property as a slot of the given parent (the parent may be null).
   */
  public PropertyColumn(BComplex parent, Property p)
  {
    this(p);
  }

  public Property getProperty() { return property; }

  /**
   * The row must be a BComplex; any other row throws ClassCastException.
   */
  public BObject get(Object row) { return ((BComplex)row).get(property); }

  /**
   * Display name, flags and facets come from the property's defaults, not from any one row.
   */
  public String getDisplayName(Context cx) { return property.getDefaultDisplayName(cx); }

  public int getFlags() { return property.getDefaultFlags(); }

  public BFacets getFacets() { return property.getFacets(); }

  private final Property property;
}
