// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv;

import javax.baja.naming.BOrd;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNiagaraVirtualComponentInfo is what a virtual component knows of the remote component it
 * stands for: the remote type and its ord at the remote station.
 */
public class BNiagaraVirtualComponentInfo
  extends BStruct
{
  public static final Property typeSpec = newProperty(0, "", null);
  public String getTypeSpec() { return getString(typeSpec); }
  public void setTypeSpec(String v) { setString(typeSpec, v, null); }

  public static final Property slotOrd = newProperty(0, BOrd.NULL, null);
  public BOrd getSlotOrd() { return (BOrd)get(slotOrd); }
  public void setSlotOrd(BOrd v) { set(slotOrd, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraVirtualComponentInfo.class);
}
