package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BLabel;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

/**
 * A content widget with a label, as shown by the tabs of a
 * BTabbedPane or the headers of a BToolPane.  Laid out alone it
 * shows the label above the content.
 */
public class BLabelPane
  extends BPane
{
  public static final Property label = newProperty(0, new BLabel(), null);
  public BLabel getLabel() { return (BLabel)get(label); }
  public void setLabel(BLabel v) { set(label, v, null); }

  public static final Property content = newProperty(0, new BNullWidget(), null);
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLabelPane.class);

  public BLabelPane() {}

  public BLabelPane(BLabel label, BWidget content)
  {
    setLabel(label);
    setContent(content);
  }

  public BLabelPane(String label, BWidget content)
  {
    this(new BLabel(label), content);
  }

  /**
   * Widest of the two by their heights added: a 60x16 label over 200x100 content asks for 200x116.
   */
  public void computePreferredSize()
  {
    BLabel l = getLabel();
    BWidget c = getContent();
    l.computePreferredSize();
    c.computePreferredSize();
    setPreferredSize(Math.max(l.getPreferredWidth(), c.getPreferredWidth()),
                     l.getPreferredHeight() + c.getPreferredHeight());
  }

  public void doLayout(BWidget[] kids)
  {
    // in a tabbed or tool pane, the container places the label and content itself
    if (getParent() instanceof BLabelPaneContainer) return;
    BLabel l = getLabel();
    l.computePreferredSize();
    double lh = l.getPreferredHeight();
    l.setBounds(0, 0, getWidth(), lh);
    // If the pane is shorter than the label, the content gets zero height instead of a negative
    // one.
    getContent().setBounds(0, lh, getWidth(), Math.max(0, getHeight() - lh));
  }
}
