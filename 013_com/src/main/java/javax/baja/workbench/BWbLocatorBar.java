/*
 * Abstract edge-pane base for a workbench locator bar, registered with the type system, with an
 * empty activeViewChanged hook that subclasses may override.
 */
package javax.baja.workbench;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BEdgePane;

public abstract class BWbLocatorBar
  extends BEdgePane
{  

////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////// 

  public Type getType() { return TYPE; }
  /**
   * getType returns this shared Type, so a subclass that does not override getType reports this
   * Type instead of its own.
   */
  public static final Type TYPE = Sys.loadType(BWbLocatorBar.class);

////////////////////////////////////////////////////////////////
// LocatorBar
//////////////////////////////////////////////////////////////// 

  /**
   * Called after we have a new active view.
   */
  public void activeViewChanged() {}   

}
