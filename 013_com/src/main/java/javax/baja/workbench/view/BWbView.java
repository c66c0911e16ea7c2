package javax.baja.workbench.view;

import javax.baja.naming.BOrd;
import javax.baja.naming.OrdTarget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.BWbPlugin;

/**
 * BWbView is a plugin which the shell shows in its main area for
 * the object an ord resolves to.  The shell loads it with the
 * object and its OrdTarget as context, calls prime() once it is
 * shown and activated()/deactivated() as the user moves between
 * views.
 */
public abstract class BWbView
  extends BWbPlugin
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWbView.class);

  /** Called once after the view is loaded and shown. */
  public void prime() {}

  /** The target the view was loaded for, or null. */
  public OrdTarget getOrdTarget()
  {
    // The current context is an OrdTarget only when the view was loaded through one; any other
    // context gives null.
    Context cx = getCurrentContext();
    return cx instanceof OrdTarget ? (OrdTarget)cx : null;
  }

  /** The ord the view was loaded for, or BOrd.NULL. */
  public BOrd getOrd()
  {
    OrdTarget t = getOrdTarget();
    return t == null ? BOrd.NULL : t.getOrd();
  }

  /**
   * Enable or disable a command the shell passes to this view:
   * FIND (6), FIND_PREV (7), FIND_NEXT (8), REPLACE (9), GOTO (10).
   * All start disabled.
   */
  public void setCommandEnabled(int id, boolean enabled)
  {
    // Ids index a fixed array of 11 entries, so 0 to 10 are accepted; anything else throws.
    if (id < 0 || id >= commandEnabled.length) throw new IllegalArgumentException("command " + id);
    commandEnabled[id] = enabled;
  }

  /** Is the command with the id enabled for this view? */
  public boolean isCommandEnabled(int id)
  {
    // Unlike setCommandEnabled, an id out of range reads as disabled instead of throwing.
    return id >= 0 && id < commandEnabled.length && commandEnabled[id];
  }

  /**
   * Run the command with the id, which the view enabled.  A view
   * that enables commands overrides this; here none is known.
   */
  public javax.baja.ui.CommandArtifact invokeCommand(int id)
    throws Exception
  {
    // Reaching here means an enabled command was not handled by the subclass.
    throw new IllegalStateException("command " + id + " not handled by " + getType());
  }

  /**
   * The view's own menus, which the shell shows in its menu bar after
   * its own while the view is active; none by default.
   */
  public javax.baja.ui.BMenu[] getViewMenus() { return null; }

  /**
   * The view's own tool bar, which the shell shows after its own while
   * the view is active; none by default.
   */
  public javax.baja.ui.BToolBar getViewToolBar() { return null; }

  /**
   * A widget of the view which the shell shows in its status bar while
   * the view is active; none by default.
   */
  public javax.baja.ui.BWidget getViewStatusBarSupplement() { return null; }

  public static final int FIND = 6, FIND_PREV = 7, FIND_NEXT = 8, REPLACE = 9, GOTO = 10;

  /**
   * Sized GOTO + 1 so every id up to GOTO is in range; a larger new id needs a larger array.
   */
  private final boolean[] commandEnabled = new boolean[11];
}
