/*
 * Gathers the application's shells from its component properties and forwards busy enter and exit
 * calls to each one; subclasses supply the options manager. Each busy call rebuilds the shell
 * list, so shells added or removed in between are picked up.
 */
package javax.baja.ui;

import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.OptionsManager;

/**
 * Base class for BWidget-based application.
 */
public abstract class BWidgetApplication
  extends BComponent
{

  public final static Type TYPE = Sys.loadType(BWidgetApplication.class);
  public Type getType() { return TYPE; }

  public BWidgetShell[] getShells()
  {
    // The slot count is an upper bound on how many shells can be found, so the array never
    // overflows; unused trailing entries stay null.
    BWidgetShell[] shells = new BWidgetShell[getSlotCount()];
    int n = 0;
    for(SlotCursor sc = getProperties(); sc.nextComponent();)
    {
      BObject c = sc.get();
      if (c instanceof BWidgetShell)
        shells[n++] = (BWidgetShell)c;
    }
    // Trim to the n shells actually found, so callers get no null entries.
    BWidgetShell[] w = new BWidgetShell[n];
    System.arraycopy(shells, 0, w, 0, n);
    return w;
  }

  /**
   * Call <code>enterBusy()</code> on every shell.
   *
   @see javax.baja.ui.BWidget#enterBusy
   */
  public void enterBusy()
  {
    BWidgetShell[] ss = getShells();
    for(int i=0; i<ss.length; ++i)
      ss[i].enterBusy();
  }

  /**
   * Call <code>exitBusy()</code> on every shell.
   *
   @see javax.baja.ui.BWidget#exitBusy
   */
  public void exitBusy()
  {
    BWidgetShell[] ss = getShells();
    for(int i=0; i<ss.length; ++i)
      ss[i].exitBusy();
  }

  /**
   * Get the <code>OptionsManager</code> this application is
   * using.
   */
  public abstract OptionsManager getOptionsManager();

}
