package javax.baja.ui.pane;

import javax.baja.sys.BIcon;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

/**
 * BEdgePane lays out up to five widgets: top and bottom span the
 * full width at their preferred height, left and right take their
 * preferred width between them, and center gets what is left.
 */
public class BEdgePane
  extends BPane
{

  public static final Property top = newProperty(0, new BNullWidget(), null);
  public BWidget getTop() { return (BWidget)get(top); }
  public void setTop(BWidget v) { set(top, v, null); }

  public static final Property bottom = newProperty(0, new BNullWidget(), null);
  public BWidget getBottom() { return (BWidget)get(bottom); }
  public void setBottom(BWidget v) { set(bottom, v, null); }

  public static final Property left = newProperty(0, new BNullWidget(), null);
  public BWidget getLeft() { return (BWidget)get(left); }
  public void setLeft(BWidget v) { set(left, v, null); }

  public static final Property right = newProperty(0, new BNullWidget(), null);
  public BWidget getRight() { return (BWidget)get(right); }
  public void setRight(BWidget v) { set(right, v, null); }

  public static final Property center = newProperty(0, new BNullWidget(), null);
  public BWidget getCenter() { return (BWidget)get(center); }
  public void setCenter(BWidget v) { set(center, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgePane.class);

  private static final BIcon icon = BIcon.std("widgets/edgePane.png");
  public BIcon getIcon() { return icon; }

  public BEdgePane() {}

  public BEdgePane(BWidget top, BWidget center, BWidget bottom)
  {
    if (top != null) setTop(top);
    if (center != null) setCenter(center);
    if (bottom != null) setBottom(bottom);
  }

  public BEdgePane(BWidget top, BWidget bottom, BWidget left, BWidget right, BWidget center)
  {
    this(top, center, bottom);
    if (left != null) setLeft(left);
    if (right != null) setRight(right);
  }

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  public void computePreferredSize()
  {
    BWidget t = getTop(), b = getBottom(), l = getLeft(), r = getRight(), c = getCenter();
    t.computePreferredSize();
    b.computePreferredSize();
    l.computePreferredSize();
    r.computePreferredSize();
    c.computePreferredSize();

    double midW = l.getPreferredWidth() + c.getPreferredWidth() + r.getPreferredWidth();
    double midH = Math.max(c.getPreferredHeight(), Math.max(l.getPreferredHeight(), r.getPreferredHeight()));
    double w = Math.max(midW, Math.max(t.getPreferredWidth(), b.getPreferredWidth()));
    double h = t.getPreferredHeight() + midH + b.getPreferredHeight();
    setPreferredSize(w, h);
  }

  public void doLayout(BWidget[] kids)
  {
    BWidget t = getTop(), b = getBottom(), l = getLeft(), r = getRight(), c = getCenter();
    double w = getWidth(), h = getHeight();

    t.computePreferredSize();
    b.computePreferredSize();
    l.computePreferredSize();
    r.computePreferredSize();

    double th = visible(t) ? Math.min(t.getPreferredHeight(), h) : 0;
    double bh = visible(b) ? Math.min(b.getPreferredHeight(), h - th) : 0;
    double midH = Math.max(0, h - th - bh);
    double lw = visible(l) ? Math.min(l.getPreferredWidth(), w) : 0;
    double rw = visible(r) ? Math.min(r.getPreferredWidth(), w - lw) : 0;
    double cw = Math.max(0, w - lw - rw);

    t.setBounds(0, 0, w, th);
    b.setBounds(0, h - bh, w, bh);
    l.setBounds(0, th, lw, midH);
    r.setBounds(w - rw, th, rw, midH);
    c.setBounds(lw, th, cw, midH);
  }

  private static boolean visible(BWidget w)
  {
    return w.isVisible() && !w.isNull();
  }
}
