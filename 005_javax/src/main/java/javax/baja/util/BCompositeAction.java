package javax.baja.util;

import javax.baja.sys.Action;
import javax.baja.sys.BAction;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Knob;
import javax.baja.sys.Slot;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BCompositeAction is an action of a container that passes on to an
 * action of one of its children: the link from this slot to that
 * action hands on the argument each time it is invoked, so invoking
 * it does nothing else.  Its parameter is that of the linked action.
 */
public class BCompositeAction
  extends BAction
{
  public Type getParameterType()
  {
    // Parameter type and default follow the linked action, so they change as links change. Both
    // are null while no action is linked.
    Action a = getMirror();
    return a == null ? null : a.getParameterType();
  }

  public BValue getParameterDefault()
  {
    Action a = getMirror();
    return a == null ? null : a.getParameterDefault();
  }

  public Type getReturnType() { return null; }

  public BValue invoke(BComponent target, BValue arg)
  {
    // Does nothing and returns null. The link from this slot carries the argument to the child
    // action.
    return null;
  }

  /**
   * The action this slot is linked to, or null.
   */
  private Action getMirror()
  {
    BComplex parent = getParent();
    // Unparented, parented by a non-component, or unnamed: there is no knob to search.
    if (!(parent instanceof BComponent) || getName() == null) return null;
    Slot slot = parent.getSlot(getName());
    if (slot == null) return null;
    // Knobs are the links leaving this slot. The first one whose target is an action wins; knobs
    // to properties or topics are skipped.
    Knob[] knobs = ((BComponent)parent).getKnobs(slot);
    for (int i=0; i<knobs.length; ++i)
    {
      Slot target = knobs[i].getTargetSlot();
      if (target != null && target.isAction()) return target.asAction();
    }
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCompositeAction.class);
}
