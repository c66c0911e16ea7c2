package javax.baja.ui.pane;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;

/**
 * Base of the panes which hold a list of BLabelPanes.
 */
public abstract class BLabelPaneContainer
  extends BPane
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabelPaneContainer.class);

  /**
   * Add a labelled pane at the end.
   */
  public BLabelPane addPane(BLabel label, BWidget content)
  {
    return addPane(new BLabelPane(label, content));
  }

  /**
   * Panes are appended in call order. The pane passed in is returned, so the string and BLabel
   * overloads hand back the pane they built.
   */
  public BLabelPane addPane(BLabelPane pane)
  {
    add(null, pane);
    return pane;
  }

  public BLabelPane addPane(String label, BWidget content)
  {
    return addPane(new BLabel(label), content);
  }
}
