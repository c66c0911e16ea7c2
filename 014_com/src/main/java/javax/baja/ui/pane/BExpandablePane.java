package javax.baja.ui.pane;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BMouseEvent;

/**
 * A summary widget with an expander button before it; pressing
 * the button shows or hides the expansion widget below.
 */
public class BExpandablePane
  extends BPane
{
  public static final Property summary = newProperty(0, new BNullWidget(), null);
  public BWidget getSummary() { return (BWidget)get(summary); }
  public void setSummary(BWidget v) { set(summary, v, null); }

  public static final Property expansion = newProperty(0, new BNullWidget(), null);
  public BWidget getExpansion() { return (BWidget)get(expansion); }
  public void setExpansion(BWidget v) { set(expansion, v, null); }

  public static final Property expanded = newProperty(0, false, null);
  public boolean getExpanded() { return getBoolean(expanded); }
  /**
   * Relayout is needed because expanding changes the preferred size and whether the expansion is
   * shown.
   */
  public void setExpanded(boolean v) { setBoolean(expanded, v, null); relayout(); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BExpandablePane.class);

  public BExpandablePane() {}

  public BExpandablePane(BWidget summary, BWidget expansion)
  {
    setSummary(summary);
    setExpansion(expansion);
  }

  public boolean isExpanded() { return getExpanded(); }

  /**
   * The expander button is a square of this width in the top-left corner, and both children are
   * indented by the same width.
   */
  double expander() { return Theme.expandablePane().getExpanderWidth(); }

  public void computePreferredSize()
  {
    BWidget s = getSummary(), e = getExpansion();
    s.computePreferredSize();
    double w = expander() + s.getPreferredWidth();
    // The summary row is at least as high as the button.
    double h = Math.max(expander(), s.getPreferredHeight());
    if (getExpanded())
    {
      e.computePreferredSize();
      // The expansion is indented by the button width, like the summary.
      w = Math.max(w, expander() + e.getPreferredWidth());
      h += e.getPreferredHeight();
    }
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    BWidget s = getSummary(), e = getExpansion();
    s.computePreferredSize();
    double x = expander();
    double sh = Math.max(expander(), s.getPreferredHeight());
    s.setBounds(x, 0, getWidth() - x, sh);
    // The expansion is hidden and given size 0 when collapsed, so it neither paints nor takes
    // space.
    e.setVisible(getExpanded());
    if (getExpanded()) e.setBounds(x, sh, getWidth() - x, Math.max(0, getHeight() - sh));
    else e.setBounds(x, sh, 0, 0);
  }

  public void paint(Graphics g)
  {
    double x = expander();
    Theme.expandablePane().paintButton(g, this, new RectGeom(0, 0, x, x), getExpanded(), pressed);
    paintChildren(g);
  }

  public void mousePressed(BMouseEvent e)
  {
    // Only a press inside the button square arms it.
    if (e.getX() < expander() && e.getY() < expander()) { pressed = true; repaint(); }
  }

  public void mouseReleased(BMouseEvent e)
  {
    // The pane toggles only when both the press and the release fall inside the button; a release
    // elsewhere just disarms it.
    if (pressed && e.getX() < expander() && e.getY() < expander()) setExpanded(!getExpanded());
    pressed = false;
    repaint();
  }

  private boolean pressed;
}
