// Stands in for a part this project does not ship (com.tridium.bacnet.datatypes).
package com.tridium.bacnet.datatypes;

import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BPriorityFilter selects events by priority: minPriority to maxPriority (0..255).
 */
public class BPriorityFilter
  extends BStruct
{
  public static final Property minPriority = newProperty(0, 0, BFacets.makeInt(0, 255));
  public int getMinPriority() { return getInt(minPriority); }
  public void setMinPriority(int v) { setInt(minPriority, v, null); }

  public static final Property maxPriority = newProperty(0, 255, BFacets.makeInt(0, 255));
  public int getMaxPriority() { return getInt(maxPriority); }
  public void setMaxPriority(int v) { setInt(maxPriority, v, null); }

  public String toString(Context cx) { return getMinPriority() + ".." + getMaxPriority(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPriorityFilter.class);
}
