/*
 * Defines an action slot whose invocation is handed to a pluggable handler object. The parameter
 * class comes from the runtime class of the default value, so getParameterType reports no
 * parameter when no default is given. The default handler finds a public method named do plus the
 * capitalized slot name on the component by reflection. It tries that method first without and
 * then with a trailing Context, and wraps any lookup or call failure in an ActionInvokeException.
 */
package com.tridium.sys.schema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.baja.nre.util.TextUtil;
import javax.baja.sys.ActionInvokeException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Type;

public class NSyntheticAction extends NAction
{

///////////////////////////////////////////////////////////////
// Invocation
////////////////////////////////////////////////////////////////

  /**
   * 
   * Delegate the action to the handler.
   * 
   */
  public BValue invoke(int flags, BComponent component, BValue arg, Context cx)
  {
    // The flags argument is not passed on; the handler receives this slot so it can read its name
    // and parameter type.
    return handler.invoke(this, component, arg, cx);
  }

///////////////////////////////////////////////////////////////
// Constructor
///////////////////////////////////////////////////////////////

  public NSyntheticAction(int flags, BValue def, BFacets facets)
  {
    // Uses the single shared reflective handler.
    this(flags, def, facets, DEFAULT_HANDLER);
  }

  public NSyntheticAction(int flags, BValue def, BFacets facets, SyntheticActionInvocationHandler handler)
  {
    super(flags, def, facets);
    this.handler = handler;
    // Only a non-null default sets a parameter class; otherwise the action counts as taking no
    // parameter.
    if (def != null)
      this.parameterClass = def.getClass();
  }

///////////////////////////////////////////////////////////////
// DefaultInvocationHandler
///////////////////////////////////////////////////////////////

  public static class SyntheticActionInvocationHandler
  {
    /**
     * This default behavior reflectively calls <code>"do" + capitalized action name</code>
     * on the component, first without and then with a trailing Context parameter.
     */
    public BValue invoke(NSyntheticAction action, BComponent component, BValue arg, Context cx)
    {
      Class cls = component.getClass();
      BValue result;

      Type type = action.getParameterType();
      try
      {
        if (type == null)
        {
          try
          {
            // getMethod only finds public methods, inherited ones included; for an action named
            // reset this looks for doReset() and then doReset(Context).
            Method ntm = cls.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[]{});
            result = (BValue)ntm.invoke(component, new Object[]{});
          }
          catch(NoSuchMethodException ex)
          {
            Method m = cls.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[]{Context.class});
            result = (BValue)m.invoke(component, new Object[] {cx});
          }
        }
        else
        {
          try
          {
            // The method's parameter must be exactly the Type's class, since getMethod compares
            // declared parameter classes and does not accept a supertype.
            Method tm = cls.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[]{ type.getTypeClass() });
            result = (BValue)tm.invoke(component, new Object[]{arg});
          }
          catch (NoSuchMethodException ex)
          {
            Method m = cls.getMethod("do" + TextUtil.capitalize(action.getName()), new Class[]{ type.getTypeClass(), Context.class });
            result = (BValue)m.invoke(component, new Object[] {arg, cx});
          }
        }
        // A void callback gives null through Method.invoke, so the action then returns null.
        return result;
      }
      catch (IllegalAccessException e)
      {
        throw new ActionInvokeException("Illegal acccess on action invocation callback for '" + action.getName() + "'.", e);
      }
      catch (InvocationTargetException e)
      {
        throw new ActionInvokeException("Action invocation callback failed for '" + action.getName() + "'.", e);
      }
      catch (NoSuchMethodException e)
      {
        // Reached when the Context fallback lookup also fails, because the inner catch covers only
        // the first lookup.
        throw new ActionInvokeException("Action invocation callback undefined for '" + action.getName() + "'.", e);
      }
    }
  }

///////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////

  static final SyntheticActionInvocationHandler DEFAULT_HANDLER = new SyntheticActionInvocationHandler();
  SyntheticActionInvocationHandler handler;
}
