package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;

/**
 * A row of menu titles; pressing a title opens its menu below it.
 * The menus are the child BMenus of the bar.
 */
public class BMenuBar
  extends BAbstractBar
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMenuBar.class);

  /**
   * Item states passed to the theme. When open and over apply to the same title, OPEN wins.
   */
  public static final int NORMAL = 0;
  public static final int OVER = 1;
  public static final int OPEN = 2;

  public BMenuBar() {}

  public BMenu[] getMenus()
  {
    return (BMenu[])getChildren(BMenu.class);
  }

  /**
   * Open the menu below its title.
   */
  public void focus(BMenu menu)
  {
    BMenu[] menus = getMenus();
    for(int i=0; i<menus.length; ++i)
      if (menus[i] == menu)
      {
        open = i;
        // The menu opens at the left edge of its title, just below the bar.
        menu.open(this, x[i], getHeight());
        repaint();
      }
  }

  public String getStyleSelector() { return "menu-bar"; }

  private void measure()
  {
    BMenu[] menus = getMenus();
    BInsets bar = Theme.menuBar().getBarInsets();
    BInsets item = Theme.menuBar().getItemInsets();
    BFont f = Theme.menuBar().getItemFont(this);
    // x and w are rebuilt on every measure and are indexed like getMenus(). They follow menus
    // added or removed since the last paint.
    x = new double[menus.length];
    w = new double[menus.length];
    double cx = bar.left;
    for(int i=0; i<menus.length; ++i)
    {
      x[i] = cx;
      // Title width is the item insets plus the text width. For example, insets of 4 and 4 with
      // text 30 wide give 38.
      w[i] = item.left + f.width(menus[i].getText()) + item.right;
      cx += w[i];
    }
    prefW = cx + bar.right;
    prefH = bar.top + item.top + f.getHeight() + item.bottom + bar.bottom;
  }

  public void computePreferredSize()
  {
    measure();
    setPreferredSize(prefW, prefH);
  }

  public void doLayout(BWidget[] kids)
  {
    measure();
    for(int i=0; i<kids.length; ++i) kids[i].setVisible(kids[i].getVisible());
  }

  /** menus are shown as popups, not laid out in the bar */
  public void paint(Graphics g)
  {
    measure();
    Theme.menuBar().paintBackground(g, this);
    BMenu[] menus = getMenus();
    BInsets bar = Theme.menuBar().getBarInsets();
    BFont f = Theme.menuBar().getItemFont(this);
    for(int i=0; i<menus.length; ++i)
    {
      int state = (i == open) ? OPEN : (i == over) ? OVER : NORMAL;
      RectGeom r = new RectGeom(x[i], bar.top, w[i], getHeight() - bar.top - bar.bottom);
      Theme.menuBar().paintItemBackground(g, this, r, state);
      g.setFont(f);
      g.setBrush(Theme.menuBar().getItemTextBrush(state, this));
      // This puts the text baseline so the font's height is centred in the item rectangle.
      double ty = r.y + (r.height - f.getHeight()) / 2.0 + f.getAscent();
      g.drawString(menus[i].getText(), x[i] + Theme.menuBar().getItemInsets().left, ty);
    }
  }

  private int indexAt(double px)
  {
    // indexAt can run before any layout or paint has measured.
    if (x == null) measure();
    for(int i=0; i<x.length; ++i)
      if (px >= x[i] && px < x[i] + w[i]) return i;
    return -1;
  }

  /**
   * The menus are not laid out inside the bar, so the bar itself takes every mouse event.
   */
  public BWidget childAt(javax.baja.gx.Point pt) { return null; }

  public void mousePressed(BMouseEvent e)
  {
    int i = indexAt(e.getX());
    // A press outside all titles does nothing.
    if (i >= 0) focus(getMenus()[i]);
  }

  public void mouseMoved(BMouseEvent e)
  {
    int i = indexAt(e.getX());
    if (i != over) { over = i; repaint(); }
  }

  public void mouseExited(BMouseEvent e)
  {
    over = -1;
    // Leaving the bar clears both highlights. It does not close an open popup.
    open = -1;
    repaint();
  }

  private double[] x, w;
  private double prefW, prefH;
  private int over = -1, open = -1;
}
