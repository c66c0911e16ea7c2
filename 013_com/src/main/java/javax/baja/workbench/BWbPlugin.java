package javax.baja.workbench;

import com.tridium.ui.Binder;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BWbPlugin is an editor which plugs into the workbench shell:
 * views and side bars.  It owns a Binder for the bindings and
 * component subscriptions of the widgets it shows.
 */
public abstract class BWbPlugin
  extends BWbEditor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbPlugin.class);

  /** The binder of this plugin; made on first use. */
  public Binder getBinder()
  {
    // Made on first use; the binder is then kept for the plugin's life.
    if (binder == null) binder = new Binder(this);
    return binder;
  }

  /** Called when the plugin becomes the shell's active one. */
  public void activated() { active = true; }

  /** Called when the plugin stops being the shell's active one. */
  public void deactivated() { active = false; }

  public boolean isActive() { return active; }

  public Object fw(int id, Object a, Object b, Object c, Object d)
  {
    // Request 302 hands out this plugin's binder; other ids go to the superclass.
    if (id == 302)
    {
      // asked by a binding of its widgets: the binder resolves against what the plugin shows
      if (!binderStarted && getCurrentValue() != null)
      {
        binderStarted = true;
        javax.baja.sys.Context cx = getCurrentContext();
        // An ord target context is used as the root; otherwise a root target is made from the
        // current value.
        getBinder().start(cx instanceof javax.baja.naming.OrdTarget ? (javax.baja.naming.OrdTarget)cx : javax.baja.naming.OrdTarget.makeRoot(getCurrentValue(), cx), cx);
      }
      return getBinder();
    }
    return super.fw(id, a, b, c, d);
  }

  private Binder binder;
  private boolean binderStarted;
  private boolean active;
}
