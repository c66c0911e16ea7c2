package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * Base class of the widgets whose job is to lay out child widgets.
 */
public abstract class BPane
  extends BWidget
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPane.class);

  /**
   * Every pane that does not override this is styled as "pane".
   */
  public String getStyleSelector() { return "pane"; }
}
