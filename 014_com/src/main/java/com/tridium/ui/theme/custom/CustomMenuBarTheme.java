/*
 * Paints a menu bar and its items, and supplies the item font, text brush, text offset and insets.
 * Item states 1 and 2 are drawn as selected: the "selected" style class is added to the bar,
 * brushes are read, and the saved class string is restored in a finally block. This leaves the
 * bar's classes unchanged even if a lookup throws. The insets start from hard-coded values before
 * fallbacks are registered under the "menu-bar" node.
 */
package com.tridium.ui.theme.custom;

import com.tridium.ui.theme.MenuBarTheme;
import com.tridium.ui.theme.custom.nss.NSS;
import com.tridium.ui.theme.custom.nss.StyleUtils;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BMenuBar;

public class CustomMenuBarTheme
    extends CustomWidgetTheme
    implements MenuBarTheme
{
  String getNSSSelector() { return "menu-bar"; }

  public BInsets getBarInsets() { return barInsets; }
  public void setBarInsets(BInsets v) { barInsets = v; }

  public BInsets getItemInsets() { return itemInsets; }
  public void setItemInsets(BInsets v) { itemInsets = v; }

  public BFont getItemFont(BMenuBar bar)
  {
    return getTextFont(bar);
  }

  public BBrush getItemTextBrush(int state, BMenuBar bar)
  {
    String classes = bar.getStyleClasses();
    try
    {
      // States 1 and 2 both read the brush with "selected" added; any other state reads the bar's
      // current style.
      if (state == 2 || state == 1)
        StyleUtils.addStyleClass(bar, "selected");
      return getTextBrush(bar);
    }
    finally { bar.setStyleClasses(classes); }
  }

  public Point getItemTextOffset(int state)
  {
    // Only state 2 shifts the text, by one pixel each way. The returned objects are the shared
    // static Points.
    return (state == 2)
        ? depressedOffset
        : normalOffset;
  }

  public void paintItemBackground(Graphics g, BMenuBar bar, RectGeom bounds,
                                  int state)
  {
    // Items in any state other than 1 or 2 get no background from this method.
    if (state != 2 && state != 1)
      return;

    String classes = bar.getStyleClasses();

    double x = bounds.x;
    double y = bounds.y;
    double width  = bounds.width;
    double height = bounds.height;

    StyleUtils.addStyleClass(bar, "selected");
    try
    {
      g.setBrush(getControlBackground(bar));
      g.fillRect(x, y, width-1, height-1);

      g.setBrush(getControlForeground(bar));
      g.strokeRect(x, y, width-1, height-1);

      // State 2 draws shadow on the top and left and highlight on the bottom and right, which
      // gives a pressed look. State 1 uses the reverse, raised order.
      if (state == 2)
        g.setBrush(getControlShadow(bar));
      else
        g.setBrush(getControlHighlight(bar));
      g.strokeLine(x+1, y+1, x+width-3, y+1);
      g.strokeLine(x+1, y+1, x+1, y+height-3);

      if (state == 2)
        g.setBrush(getControlHighlight(bar));
      else
        g.setBrush(getControlShadow(bar));

      g.strokeLine(x+width-2, y+1, x+width-2, y+height-2);
      g.strokeLine(x+1,       y+height-2, x+width-2, y+height-2);
    }
    finally
    {
      bar.setStyleClasses(classes);
    }
  }

  public void paintBackground(Graphics g, BMenuBar bar) 
  {
    double width  = bar.getWidth();
    double height = bar.getHeight();

    g.setBrush(getControlBackground(bar));
    g.fillRect(0, 0, width-1, height-1);
  }

  private void initInsets()
  {
    // These values are set before the constructor registers the "item-padding" and "bar-padding"
    // fallbacks.
    itemInsets = BInsets.make(2, 7, 2, 7);
    barInsets  = BInsets.make(1, 1, 1, 1);
  }

  private BInsets itemInsets;
  private BInsets barInsets;

  public CustomMenuBarTheme()
  {
    initInsets();
    NSS nss = getNSS().selectNode("menu-bar");
    regFallbackValue(nss, "itemInsets", "item-padding", "2 7");
    regFallbackValue(nss, "barInsets",  "bar-padding", "1");
  }

  static Point depressedOffset = new Point(1.0, 1.0);
  static Point normalOffset    = new Point(0.0, 0.0);
}
