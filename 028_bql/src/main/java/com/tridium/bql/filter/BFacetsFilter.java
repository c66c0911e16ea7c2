package com.tridium.bql.filter;

import java.util.ArrayList;

import javax.baja.bql.BIBqlFilter;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BFacetsFilter filters facets by the values of some keys: it holds
 * one value filter per key (as its properties, named by the keys) and
 * keeps the facets whose value of every key passes that key's filter.
 */
public class BFacetsFilter
  extends BComponent
  implements BIBqlFilter
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFacetsFilter.class);

  public BFacetsFilter() {}

  public BFacetsFilter(String[] keys, BIBqlFilter[] values)
  {
    // keys and values are paired by index, so values must be at least as long as keys.
    for(int i=0; i<keys.length; ++i) addFacetFilter(keys[i], values[i]);
  }

  /**
   * Filter the values of key with filter (replacing one already there).
   */
  public void addFacetFilter(String key, BIBqlFilter filter)
  {
    // A key already present is removed first, so the new filter replaces it instead of clashing
    // with the existing slot.
    if (get(key) != null) remove(key);
    add(key, (BValue)filter);
  }

  /**
   * Stop filtering the values of key.
   */
  public void removeFacetFilter(String key)
  {
    if (get(key) != null) remove(key);
  }

  public String[] keys()
  {
    ArrayList acc = new ArrayList();
    for(SlotCursor c = getProperties(); c.next(); )
      if (c.get() instanceof BIBqlFilter) acc.add(c.property().getName());
    return (String[])acc.toArray(new String[acc.size()]);
  }

  public BIBqlFilter getValue(String key)
  {
    BValue v = get(key);
    return v instanceof BIBqlFilter ? (BIBqlFilter)v : null;
  }

  /**
   * Nothing to set up here; each key's filter keeps its own state.
   */
  public void init(BObject type) {}

  /**
   * The predicates of the keys' filters over "prop.key", joined with and.
   */
  public String getPredicate(String prop)
  {
    String[] keys = keys();
    StringBuffer s = new StringBuffer();
    for(int i=0; i<keys.length; ++i)
    {
      // Each key's filter is given "prop.key", e.g. "facets.units". Keys whose filter constrains
      // nothing add no term.
      String p = getValue(keys[i]).getPredicate(prop + "." + keys[i]);
      if (p == null) continue;
      if (s.length() > 0) s.append(" and ");
      s.append(p);
    }
    return s.length() == 0 ? null : s.toString();
  }

  public boolean accept(BObject value)
  {
    if (!(value instanceof BFacets)) return false;
    BFacets f = (BFacets)value;
    String[] keys = keys();
    for(int i=0; i<keys.length; ++i)
    {
      BObject v = f.get(keys[i]);
      // A facet the value lacks fails, even when its filter would accept anything.
      if (v == null || !getValue(keys[i]).accept(v)) return false;
    }
    return true;
  }
}
