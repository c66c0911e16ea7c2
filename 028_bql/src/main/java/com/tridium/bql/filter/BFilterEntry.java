package com.tridium.bql.filter;

import javax.baja.bql.BIBqlFilter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFilterEntry is one entry of a BFilterSet: a filter over the field
 * named by the entry's name in the set, a label to show for it, and
 * whether it is active.
 */
public class BFilterEntry
  extends BComponent
{
  public static final Property active = newProperty(0, false, null);
  public static final Property label = newProperty(0, "", null);
  /**
   * A new entry filters strings. setFilter takes any value, but toFilter casts it to BIBqlFilter.
   */
  public static final Property filter = newProperty(0, new BStringFilter(), null);

  public boolean getActive() { return getBoolean(active); }
  public void setActive(boolean v) { setBoolean(active, v, null); }
  public String getLabel() { return getString(label); }
  public void setLabel(String v) { setString(label, v, null); }
  public BValue getFilter() { return get(filter); }
  public void setFilter(BValue v) { set(filter, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFilterEntry.class);

  public BFilterEntry() {}

  public BFilterEntry(boolean active, String label, BIBqlFilter filter)
  {
    setActive(active);
    setLabel(label);
    // The filter must be a BValue to be stored as the filter property.
    setFilter((BValue)filter);
  }

  public BIBqlFilter toFilter()
  {
    // Throws ClassCastException when the stored filter is not a BIBqlFilter.
    return (BIBqlFilter)getFilter();
  }
}
