// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * BSlotInfo describes a slot of a remote component as the remote station discovered it: name,
 * display name, ord, type, whether it is frozen, a component, writable, a virtual component, its
 * flags, facets and default value.
 */
public class BSlotInfo
  extends BStruct
{
  public static final Property slotName = newProperty(0, "", null);
  public String getSlotName() { return getString(slotName); }
  public void setSlotName(String v) { setString(slotName, v, null); }

  public static final Property slotDisplayName = newProperty(0, BFormat.make(""), null);
  public BFormat getSlotDisplayName() { return (BFormat)get(slotDisplayName); }
  public void setSlotDisplayName(BFormat v) { set(slotDisplayName, v, null); }

  public static final Property slotOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getSlotOrd() { return (BOrd)get(slotOrd); }
  public void setSlotOrd(BOrd v) { set(slotOrd, v, null); }

  public static final Property typeSpec = newProperty(0, "", null);
  public String getTypeSpec() { return getString(typeSpec); }
  public void setTypeSpec(String v) { setString(typeSpec, v, null); }

  public static final Property isFrozen = newProperty(0, false, null);
  public boolean getIsFrozen() { return getBoolean(isFrozen); }
  public void setIsFrozen(boolean v) { setBoolean(isFrozen, v, null); }

  public static final Property isComponent = newProperty(0, false, null);
  public boolean getIsComponent() { return getBoolean(isComponent); }
  public void setIsComponent(boolean v) { setBoolean(isComponent, v, null); }

  public static final Property isWritable = newProperty(0, true, null);
  public boolean getIsWritable() { return getBoolean(isWritable); }
  public void setIsWritable(boolean v) { setBoolean(isWritable, v, null); }

  public static final Property isNiagaraVirtual = newProperty(0, false, null);
  public boolean getIsNiagaraVirtual() { return getBoolean(isNiagaraVirtual); }
  public void setIsNiagaraVirtual(boolean v) { setBoolean(isNiagaraVirtual, v, null); }

  public static final Property slotFlags = newProperty(0, 0, null);
  public int getSlotFlags() { return getInt(slotFlags); }
  public void setSlotFlags(int v) { setInt(slotFlags, v, null); }

  public static final Property facets = newProperty(0, BFacets.NULL, null);
  public BFacets getFacets() { return (BFacets)get(facets); }
  public void setFacets(BFacets v) { set(facets, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSlotInfo.class);

  /** The value of the remote property, or null for a component or a value not sent. */
  public BValue getDefaultValue() { return defaultValue; }
  public void setDefaultValue(BValue v) { defaultValue = v; }

  private BValue defaultValue;
}
