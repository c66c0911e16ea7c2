package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

/**
 * BConstrainedPane holds one content widget and keeps its
 * preferred size within minimum and maximum widths and heights
 * (0 for no limit).  The content fills the pane.
 */
public class BConstrainedPane
  extends BPane
{
  /**
   * Content defaults to a BNullWidget, so the layout code can measure and place it without null
   * checks.
   */
  public static final Property content = newProperty(0, new BNullWidget(), null);
  public BWidget getContent() { return (BWidget)get(content); }
  public void setContent(BWidget v) { set(content, v, null); }

  public static final Property minWidth = newProperty(0, 0d, null);
  public double getMinWidth() { return getDouble(minWidth); }
  public void setMinWidth(double v) { setDouble(minWidth, v, null); }

  public static final Property minHeight = newProperty(0, 0d, null);
  public double getMinHeight() { return getDouble(minHeight); }
  public void setMinHeight(double v) { setDouble(minHeight, v, null); }

  public static final Property maxWidth = newProperty(0, 0d, null);
  public double getMaxWidth() { return getDouble(maxWidth); }
  public void setMaxWidth(double v) { setDouble(maxWidth, v, null); }

  public static final Property maxHeight = newProperty(0, 0d, null);
  public double getMaxHeight() { return getDouble(maxHeight); }
  public void setMaxHeight(double v) { setDouble(maxHeight, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConstrainedPane.class);

  public BConstrainedPane() {}

  public BConstrainedPane(BWidget content)
  {
    setContent(content);
  }

  /**
   * Content kept at most maxWidth by maxHeight.
   */
  public BConstrainedPane(BWidget content, double maxWidth, double maxHeight)
  {
    setContent(content);
    setMaxWidth(maxWidth);
    setMaxHeight(maxHeight);
  }

  public void setMinSize(double width, double height) { setMinWidth(width); setMinHeight(height); }

  public void setMinSize(javax.baja.gx.BSize size) { setMinSize(size.width(), size.height()); }

  public void setMaxSize(double width, double height) { setMaxWidth(width); setMaxHeight(height); }

  public void setMaxSize(javax.baja.gx.BSize size) { setMaxSize(size.width(), size.height()); }

  /**
   * Keep the content at exactly this size.
   */
  public void setFixedSize(double width, double height) { setMinSize(width, height); setMaxSize(width, height); }

  public void computePreferredSize()
  {
    BWidget c = getContent();
    // The content is measured first, so the constraints apply to its current preferred size.
    c.computePreferredSize();
    setPreferredSize(constrain(c.getPreferredWidth(), getMinWidth(), getMaxWidth()),
                     constrain(c.getPreferredHeight(), getMinHeight(), getMaxHeight()));
  }

  /**
   * A bound of 0 or less means no limit. Max is applied before min, so min wins when they
   * conflict. Example: v 50, min 100, max 80 gives 80, then 100.
   */
  static double constrain(double v, double min, double max)
  {
    if (max > 0 && v > max) v = max;
    if (min > 0 && v < min) v = min;
    return v;
  }

  public void doLayout(BWidget[] kids)
  {
    // The content always fills the pane; the constraints affect only the preferred size the parent
    // sees.
    getContent().setBounds(0, 0, getWidth(), getHeight());
  }
}
