/*
 * Describes one table column as a property of a sample record. The name, display name, type and
 * flags are read live from that record and property. The facets are fixed at construction. For
 * time-valued properties, the constructor adds facets that turn on seconds and milliseconds.
 */
package com.tridium.alarmRdb;

import javax.baja.collection.Column;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Type;

class ResultSetColumn implements Column
{
  ResultSetColumn(BComplex compIn, Property propIn)
  {
    comp = compIn;
    prop = propIn;
    facets = comp.getSlotFacets(prop);
    if (prop.getType().is(BAbsTime.TYPE))
    {
      facets = BFacets.make(facets, "showSeconds", BBoolean.TRUE);
      facets = BFacets.make(facets, "showMilliseconds", BBoolean.TRUE);
    }
  }
  public String getName()
  {
    return prop.getName();
  }

  public String getDisplayName(Context cx)
  {
    return comp.getDisplayName(prop, cx);
  }

  public Type getType()
  {
    return prop.getType();
  }

  public int getFlags()
  {
    return comp.getFlags(prop);
  }

  public BFacets getFacets()
  {
    return facets;
  }

  BFacets facets;
  BComplex comp;
  Property prop;
}
