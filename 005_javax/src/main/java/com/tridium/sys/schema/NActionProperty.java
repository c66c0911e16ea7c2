package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BAction;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Type;

/*
 *  NActionProperty implements an action slot that is
 *  paired with a BAction property.  It delegates to its
 *  BAction value to describe the action.
 *
 */
public class NActionProperty
  extends NProperty
  implements Action
{

///////////////////////////////////////////////////////////////
// Identity
///////////////////////////////////////////////////////////////

  /**
   *  Return true.
   */
  public final boolean isAction()
  { return true; }

  /**
   *  Return this.
   */
  public final Action asAction()
  { return this; }

  /**
   *  Delegate.
   */
  public final Type getParameterType()
  { return ((BAction)value).getParameterType(); }

  /**
   *  Delegate.
   */
  public final Type getReturnType()
  { return ((BAction)value).getReturnType(); }

  /**
   *  Delegate.
   */
  public final BValue getParameterDefault()
  { return ((BAction)value).getParameterDefault(); }

  /**
   *  Return the facets of the BAction if it has any,
   *  otherwise the facets allocated for this property.
   */
  public BFacets getFacets()
  {
    // Facets are taken from the current BAction value on every call.
    BFacets nFacets = ((BAction)value).getFacets();
    // Null or null-valued BAction facets fall back to the facets this property was built with.
    if ((nFacets == null) || (nFacets.isNull()))  return super.getFacets();
    return nFacets;
  }

///////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////

  /** Formated toString */
  public String toString() { return NAction.toString(this); }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public NActionProperty(String name, int flags, BAction action, BFacets facets)
  {
    // The BAction is stored as the property value; the delegating getters cast it back to BAction.
    super(name, flags, action, facets);
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////
}
