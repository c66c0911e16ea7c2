/*
 * Packages one action call on a component (target, action, argument, context) as a Runnable whose
 * run calls the component's doInvoke. As an ICoalesceable it is its own key, and equality compares
 * only the component and the action, by identity. So when a CoalesceQueue receives a second call
 * of the same action on the same component while one is waiting, coalesce returns the newer
 * invocation. That invocation then runs with its own argument and context in the earlier one's
 * place.
 */
package javax.baja.util;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/**
 * Invocation is an implementation of ICoalesceable and
 * Runnable which provides action invocation coalescing.
 */
public class Invocation 
  implements Runnable, ICoalesceable
{
////////////////////////////////////////////////////////////////
// Runnable
////////////////////////////////////////////////////////////////

  public void run()
  {
    instance.doInvoke(action, argument, context);
  }
  
////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public int hashCode() { return hashCode; }
  
  public boolean equals(Object that)
  {
    if (that instanceof Invocation)
    {
      Invocation b = (Invocation)that;
      return instance == b.instance && action == b.action;
    }
    else
    {
      return false;
    }
  }
  
////////////////////////////////////////////////////////////////
// ICoalesceable
////////////////////////////////////////////////////////////////

  /** Return this object as key. */
  public Object getCoalesceKey() { return this; }
  
  /** Return the given coalesceable. */          
  public ICoalesceable coalesce(ICoalesceable that) 
  { 
    return that;
  }

////////////////////////////////////////////////////////////////
// Basics
////////////////////////////////////////////////////////////////

  public String toString()
  { 
    return instance.toPathString() + '.' + action.getName() + '(' + ((argument == null) ? "" : argument.toString()) + ')';
  }
  
  /** Constructor */
  public Invocation(BComponent instance, Action action, BValue argument, Context context)
  {
    // Computed once from the component's hash and the action name. Invocations that are equal
    // share both, so they get equal hash codes.
    this.hashCode = instance.hashCode() ^ action.getName().hashCode();
    this.instance  = instance;
    this.action    = action;
    this.argument  = argument;
    this.context   = context;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  protected int hashCode;
  protected BComponent instance;
  protected Action action;
  protected BValue argument;
  protected Context context;
}
