package javax.baja.ui;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * A BBinding, the child of a widget, binds the widget to the
 * object its ord resolves to.  The widget's Binder resolves the
 * ord and hands the target over (fw 303), then calls
 * targetChanged and fires the targetChanged topic.
 */
public abstract class BBinding
  extends BComponent
{

  public static final Property ord = newProperty(0, BOrd.NULL, null);
  public BOrd getOrd() { return (BOrd)get(ord); }
  public void setOrd(BOrd v) { set(ord, v, null); }

  public static final Topic targetChanged = newTopic(0, null);
  public void fireTargetChanged(BValue arg) { fire(targetChanged, arg, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBinding.class);

////////////////////////////////////////////////////////////////
// Target
////////////////////////////////////////////////////////////////

  /**
   * The widget this binding is a child of.
   */
  public BWidget getWidget()
  {
    // Null while unparented; a parent that is not a BWidget throws ClassCastException.
    return (BWidget)getParent();
  }

  /**
   * True once the ord has been resolved to a target.
   */
  public boolean isBound() { return target != null; }

  /**
   * The shell of the bound widget, or null.
   */
  public BWidgetShell getShell()
  {
    BWidget w = getWidget();
    return w == null ? null : w.getShell();
  }

  public OrdTarget getTarget() { return target; }

  /**
   * The object the ord resolved to, or null if unbound.
   */
  public BObject get()
  {
    return target == null ? null : target.get();
  }

  /**
   * Called after the target is set or changed.
   */
  public void targetChanged() {}

  /**
   * Applies what becomes of the bound widget while the binding is not bound; a binding without a
   * degrade behavior leaves its widget as it is.
   */
  public void applyDegradeBehavior() {}

  /**
   * A started binding is resolved by the binder of its widget's shell (the
   * shell answers fw(302) with it), if the shell has one, or else by the
   * binder of the nearest widget above that has one (a view's), unless that
   * binder holds it already.
   */
  public void started()
    throws Exception
  {
    super.started();
    BWidgetShell shell = getShell();
    // A binder from the shell always takes the binding, without checking whether it already holds
    // it.
    Object binder = shell == null ? null : shell.fw(302, null, null, null, null);
    if (binder instanceof com.tridium.ui.Binder) { ((com.tridium.ui.Binder)binder).bind(this); return; }
    // Otherwise the first widget up the chain whose fw(302) returns a Binder decides, and the walk
    // stops there even if that binder already holds this binding. If no binder is found, the
    // binding stays unbound.
    for (BWidget w = getWidget(); w != null; w = w.getParentWidget())
    {
      binder = w.fw(302, null, null, null, null);
      if (!(binder instanceof com.tridium.ui.Binder)) continue;
      if (!java.util.Arrays.asList(((com.tridium.ui.Binder)binder).getAllBindings()).contains(this)) ((com.tridium.ui.Binder)binder).bind(this);
      return;
    }
  }

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    if (id == 303)
    {
      // The binder hands over the resolved target here; anything other than an OrdTarget or null
      // throws ClassCastException.
      target = (OrdTarget)a;
      return null;
    }
    return super.fw(id, a, b, c, d);
  }

////////////////////////////////////////////////////////////////
// Widget callbacks
////////////////////////////////////////////////////////////////

  /**
   * Value the binding puts in place of the widget's property, or
   * null to leave the property as it is.
   */
  public BValue getOnWidget(Property prop) { return null; }

  /**
   * Told that prop changed on the widget; does nothing by default.
   */
  public void changedOnWidget(Property prop, Context cx) {}

  /**
   * An action was invoked on the widget: return true if handled.
   */
  public boolean invokedOnWidget(Action action, BValue arg, Context cx) { return false; }

  /**
   * A topic fired on the widget: return true if handled.
   */
  public boolean firedOnWidget(Topic topic, BValue arg, Context cx) { return false; }

  /**
   * Write pending values back to the target; nothing by default.
   */
  public void save(Context cx)
    throws Exception
  {
  }

  /**
   * Null until fw(303) sets it; isBound, get and getTarget read it.
   */
  private OrdTarget target;
}
