/*
 * Paints the expander boxes of a property sheet tree and supplies its divider and header brushes.
 * An expander is a raised square whose glyph is a plus when collapsed and a minus when expanded.
 * The expander reads its brushes from the current Theme.widget() theme rather than from this
 * theme. The divider brush is created by init in the constructor.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.PropertySheetTreeTheme;
import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.Graphics;
import javax.baja.ui.BWidget;
import javax.baja.ui.style.IStylable;

/**
 * CuriumPropertySheetTreeTheme
 *
 */
public class CuriumPropertySheetTreeTheme extends CuriumTreeTheme implements PropertySheetTreeTheme
{
  public CuriumPropertySheetTreeTheme()
  {
    init();
  }

////////////////////////////////////////////////////////////////////////////
// PropertySheetTreeTheme
////////////////////////////////////////////////////////////////////////////

  public void paintExpander(Graphics g, BWidget widget, double x, double y, boolean canExpand, boolean isExpanded)
  {
    // Nodes that cannot expand get no box at all.
    if (!canExpand) return;

    double e = getExpanderHeight();

    // Highlight on the top and left edges and shadow on the right and bottom make a raised square
    // of side getExpanderHeight().
    g.setBrush(Theme.widget().getControlHighlight());
    g.strokeLine(x, y, x + e - 2, y);
    g.strokeLine(x, y, x, y + e - 2);

    g.setBrush(Theme.widget().getControlShadow());
    g.strokeLine(x + e-1, y, x + e - 1, y + e - 1);
    g.strokeLine(x, y + e - 1, x + e - 1, y + e - 1);

    if (canExpand)
    {
      // The glyph is drawn inside the border, one pixel smaller than the box.
      g.setBrush(Theme.widget().getTextBrush());
      paintExpanderHelper(g, x, y, e - 1, e - 1, isExpanded);
    }
  }

  private final void paintExpanderHelper(Graphics g,double x, double y,double width, double height, boolean isExpanded)
  {
    // Keeps at least a 2-pixel margin, else a third of the width; for width 8 the margin is about
    // 2.67, so the bar runs from x+2.67 to x+5.33 at y+4. The vertical bar is added only when
    // collapsed, turning the minus into a plus.
    double tmp = (Math.max(width / 3, 2));
    g.strokeLine(x + tmp, y + height /2, x + (width - tmp), y + height /2);

    if (!isExpanded)
      g.strokeLine(x + width / 2, y + tmp, x + width / 2, y + height - tmp);
  }

  public BBrush getDividerColor(IStylable s)
  {
    return dividerBrush;
  }

  public BBrush getHeaderColor(IStylable s)
  {
    return getTextBrush();
  }


  public BBrush getHeaderBackground(IStylable s)
  {
    return getControlBackground();
  }

  private final void init()
  {
    dividerBrush = BColor.make(0xBBBBBB).toBrush();
  }

  private BBrush dividerBrush;


}
