package javax.baja.ui;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BOrientation;

/**
 * A row (or, vertical, a column) of tool bar buttons and other widgets.
 */
public class BToolBar
  extends BAbstractBar
{
  public static final Property orientation = newProperty(0, BOrientation.horizontal, null);
  public BOrientation getOrientation() { return (BOrientation)get(orientation); }
  public void setOrientation(BOrientation v) { set(orientation, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BToolBar.class);

  public BToolBar() {}

  /**
   * Add a tool bar style button (toggle button for a toggle
   * command) showing the command's icon.
   */
  public BAbstractButton add(String name, Command command)
  {
    BAbstractButton b = BAbstractButton.make(command, command.getIcon() == null, true);
    b.setButtonStyle(BButtonStyle.toolBar);
    add(name, b);
    return b;
  }

  public String getStyleSelector() { return "tool-bar"; }

  public void computePreferredSize()
  {
    BInsets in = Theme.toolBar().getInsets();
    double gap = Theme.toolBar().getGap();
    boolean vertical = getOrientation() == BOrientation.vertical;
    double w = 0, h = 0;
    int n = 0;
    BWidget[] kids = getChildWidgets();
    for(int i=0; i<kids.length; ++i)
    {
      // Hidden children take neither space nor a gap.
      if (!kids[i].isVisible()) continue;
      kids[i].computePreferredSize();
      if (vertical) { h += kids[i].getPreferredHeight(); w = Math.max(w, kids[i].getPreferredWidth()); }
      else { w += kids[i].getPreferredWidth(); h = Math.max(h, kids[i].getPreferredHeight()); }
      n++;
    }
    // Gaps go only between shown children: 3 children with gap 4 add 8.
    if (n > 1) { if (vertical) h += gap * (n - 1); else w += gap * (n - 1); }
    setPreferredSize(w + in.left + in.right, h + in.top + in.bottom);
  }

  public void doLayout(BWidget[] kids)
  {
    BInsets in = Theme.toolBar().getInsets();
    double gap = Theme.toolBar().getGap();
    double x = in.left;
    // Inner height left after the theme insets.
    double h = getHeight() - in.top - in.bottom;
    double y = in.top;
    for(int i=0; i<kids.length; ++i)
    {
      // Hidden children get empty bounds, so stale bounds are not kept.
      if (!kids[i].isVisible()) { kids[i].setBounds(0, 0, 0, 0); continue; }
      kids[i].computePreferredSize();
      if (getOrientation() == BOrientation.vertical)
      {
        double kh = kids[i].getPreferredHeight();
        // Vertically every child is stacked at the full inner width and its preferred height.
        kids[i].setBounds(in.left, y, getWidth() - in.left - in.right, kh);
        y += kh + gap;
        continue;
      }
      double w = kids[i].getPreferredWidth();
      // Separators span the full inner height. Other children are capped at it and centered: in an
      // inner height of 30, a child 20 high starts 5 below the top inset.
      double kh = kids[i] instanceof BSeparator ? h : Math.min(h, kids[i].getPreferredHeight());
      kids[i].setBounds(x, in.top + (h - kh) / 2.0, w, kh);
      x += w + gap;
    }
  }

  public void paint(Graphics g)
  {
    Theme.toolBar().paintBackground(g, this);
    paintChildren(g);
  }
}
