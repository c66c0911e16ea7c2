/*
 * Describes a frozen action slot. It holds the parameter and return classes and resolves them to
 * Types only when first asked, through Sys.getType, caching the result. It hands out copies of the
 * default parameter value. copyFrom carries the classes and any cached Types over from another
 * NAction, so a copied slot skips the lookup.
 */
package com.tridium.sys.schema;

import javax.baja.sys.Action;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/*
 *  NAction implements the Action interface.
 *
 */
public class NAction
  extends NSlot
  implements Action
{

///////////////////////////////////////////////////////////////
// Identity
///////////////////////////////////////////////////////////////

  /**
   *  Return false.
   */
  public final boolean isProperty()
  { return false; }

  /**
   *  Return true.
   */
  public final boolean isAction()
  { return true; }

  /**
   *  Return false.
   */
  public final boolean isTopic()
  { return false; }

  /**
   *  Throw ClassCastException.
   */
  public final Property asProperty()
  { throw new ClassCastException(); }

  /**
   *  Return this.
   */
  public final Action asAction()
  { return this; }

  /**
   *  Throw ClassCastException.
   */
  public final Topic asTopic()
  { throw new ClassCastException(); }

  /**
   *  Get the Action parameter type.
   */
  public final Type getParameterType()
  {
    // A null parameter class means the action takes no argument, so no Type is looked up.
    if (parameterClass == null) return null;
    if (parameterType != null) return parameterType;
    parameterType = Sys.getType(parameterClass);
    return parameterType;
  }

  /**
   *  Get the default Action parameter value.
   */
  public final BValue getParameterDefault()
  {
    // Callers get newCopy() of the stored default rather than the stored instance itself.
    if (parameterDefault == null) return null;
    return parameterDefault.newCopy();
  }

  /**
   *  Get the Action return type.
   */
  public final Type getReturnType()
  {
    // Same lazy lookup as getParameterType; a null return class yields null.
    if (returnClass == null) return null;
    if (returnType != null) return returnType;
    returnType = Sys.getType(returnClass);
    return returnType;
  }

///////////////////////////////////////////////////////////////
// Object
///////////////////////////////////////////////////////////////

  /** Formated toString */
  public String toString() { return toString(this); }

///////////////////////////////////////////////////////////////
// Utilities
///////////////////////////////////////////////////////////////

  void copyFrom(NSlot that)
  {
    // base class
    super.copyFrom(that);

    // me
    NAction action = (NAction)that;
    // The cast assumes that is an NAction; cached Types are copied as well, so a later getter
    // returns them without calling Sys.getType.
    this.parameterClass = action.parameterClass;
    this.parameterType  = action.parameterType;
    this.returnClass    = action.returnClass;
    this.returnType     = action.returnType;
  }

  static String toString(Action action)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(action.getName());
    sb.append('(');
    try
    {
      // A failure resolving the parameter type is written into the text instead of thrown; an
      // action named ping with no parameter gives ping().
      if (action.getParameterType() != null)
        sb.append(action.getParameterType());
    }
    catch(Exception e) { sb.append(e); }
    sb.append(')');
    return sb.toString();
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public NAction(int flags, BValue parameterDefault, BFacets facets)
  {
    // A null name and frozen true go to NSlot; the name and declaring type are filled in later,
    // for instance through copyFrom.
    super(null, flags, facets, true);
    this.parameterDefault = parameterDefault;
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  boolean doTakesContext;

  Class parameterClass;
  Type parameterType;
  Class returnClass;
  Type returnType;
  BValue parameterDefault;

}
