// Stands in for a part this project does not ship (the remote station proxies of the fox protocol).
package com.tridium.nv.point;

import javax.baja.sys.BAction;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVirtualAction is an action of a remote component shown on its proxy (a dynamic action slot):
 * its name, display name, parameter and return types, flags and facets as the remote station
 * gave them. Invoking it invokes the remote action through the proxy's action parent (the
 * component itself, or its child that is one).
 */
public class BVirtualAction
  extends BAction
{
  public static final Property proxyActionName = newProperty(0, "", null);
  public String getProxyActionName() { return getString(proxyActionName); }
  public void setProxyActionName(String v) { setString(proxyActionName, v, null); }

  public static final Property proxyActionDisplayName = newProperty(0, "", null);
  public String getProxyActionDisplayName() { return getString(proxyActionDisplayName); }
  public void setProxyActionDisplayName(String v) { setString(proxyActionDisplayName, v, null); }

  /** The type spec of the result, "" for none. */
  public static final Property returnTypeSpec = newProperty(0, "", null);
  public String getReturnTypeSpec() { return getString(returnTypeSpec); }
  public void setReturnTypeSpec(String v) { setString(returnTypeSpec, v, null); }

  /** The type spec of the argument, "" for none. */
  public static final Property parameterTypeSpec = newProperty(0, "", null);
  public String getParameterTypeSpec() { return getString(parameterTypeSpec); }
  public void setParameterTypeSpec(String v) { setString(parameterTypeSpec, v, null); }

  public static final Property proxyActionFlags = newProperty(0, 0, null);
  public int getProxyActionFlags() { return getInt(proxyActionFlags); }
  public void setProxyActionFlags(int v) { setInt(proxyActionFlags, v, null); }

  public static final Property proxyActionFacets = newProperty(0, BFacets.NULL, null);
  public BFacets getProxyActionFacets() { return (BFacets)get(proxyActionFacets); }
  public void setProxyActionFacets(BFacets v) { set(proxyActionFacets, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVirtualAction.class);

  public BVirtualAction() {}

  public BVirtualAction(String name, String displayName, Type returnType, Type parameterType, int flags, BFacets facets)
  {
    setProxyActionName(name);
    setProxyActionDisplayName(displayName == null ? "" : displayName);
    setReturnTypeSpec(returnType == null ? "" : returnType.toString());
    setParameterTypeSpec(parameterType == null ? "" : parameterType.toString());
    setProxyActionFlags(flags);
    setProxyActionFacets(facets == null ? BFacets.NULL : facets);
  }

  public Type getParameterType() { return type(getParameterTypeSpec()); }

  public Type getReturnType() { return type(getReturnTypeSpec()); }

  private static Type type(String spec) { return spec.length() == 0 ? null : Sys.getType(spec); }

  /** The default of the parameter type, or null for an action without argument. */
  public BValue getParameterDefault()
  {
    Type t = getParameterType();
    return t == null ? null : (BValue)t.getInstance();
  }

  public BFacets getFacets() { return getProxyActionFacets(); }

  /** Invoke the remote action through the target's action parent. */
  public BValue invoke(BComponent target, BValue arg)
    throws Exception
  {
    return parent(target).invokeAction(this, arg);
  }

  private static IProxyActionParent parent(BComponent target)
  {
    if (target instanceof IProxyActionParent) return (IProxyActionParent)target;
    for (SlotCursor c = target.getProperties(); c.nextComponent(); )
      if (c.get() instanceof IProxyActionParent) return (IProxyActionParent)c.get();
    throw new IllegalStateException("No proxy of a remote component in " + target.getSlotPath());
  }
}
