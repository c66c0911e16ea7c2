package com.tridium.nd.point;

import com.tridium.nv.point.BVirtualAction;

import javax.baja.sys.BFacets;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The ProxyAction is a subclass of {@link BVirtualAction} that is used in the context
 * of NiagaraProxy Devices.  It gives these actions a Type of their own,
 * distinct from the actions used for virtual components.
 */
public class BProxyAction
  extends BVirtualAction
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * No-arg public constructor.
   */
  public BProxyAction()
  {
  }

  /**
   * Constructor.
   */
  public BProxyAction(String paramName, String name, Type paramType, Type returnType, int flags, BFacets facets)
  {
    // Arguments are passed through unchanged; this class adds only its own Type.
    super(paramName, name, paramType, returnType, flags, facets);
  }

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  /** Return {@link #TYPE <code>TYPE</code>}. */
  public Type getType() { return TYPE; }
  /** Type information. */
  public static final Type TYPE = Sys.loadType(BProxyAction.class);
}
