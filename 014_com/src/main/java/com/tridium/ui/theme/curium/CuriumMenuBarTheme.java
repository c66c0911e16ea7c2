/*
 * Sizes and paints the menu bar: fixed one-pixel bar insets, item insets derived from the plain
 * text height, and plain-text items in the foreground colour. Items in states 1 and 2 get an
 * outlined bevel. State 2 draws sunken and shifts its text by (1,1).
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.MenuBarTheme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.ui.BMenuBar;

/**
 * CuriumMenuBarTheme is used to render the menu bar in Curium theme.
 */
public class CuriumMenuBarTheme extends CuriumWidgetTheme implements MenuBarTheme
{
  public CuriumMenuBarTheme()
  {
  }

//////////////////////////////////////////////////////////////////////////
// BMenuBar Theme
//////////////////////////////////////////////////////////////////////////

  public BInsets getBarInsets()
  {
    return barInsets;
  }

  public BInsets getItemInsets()
  {
    return itemInsets;
  }

  public BFont getItemFont(BMenuBar bar)
  {
    return plainText;
  }

  public BBrush getItemTextBrush(int state, BMenuBar bar)
  {
    return getControlForeground();
  }

  public Point getItemTextOffset(int state)
  {
    // Only state 2 moves the text; every other state draws it unshifted.
    return state == 2 ? depressedOffset : normalOffset;
  }

  public void paintItemBackground(Graphics g, BMenuBar bar, RectGeom bounds, int state)
  {
    // Items in any other state get no frame, so only the bar's background shows behind them.
    if (state != 2 && state != 1) return;

    double x = bounds.x;
    double y = bounds.y;
    double w = bounds.width;
    double h = bounds.height;

    g.setBrush(getControlForeground());
    g.strokeRect(x, y, w-1, h-1);

    // State 2 uses shadow on the top and left for a pressed look; state 1 uses highlight for a
    // raised look.
    if (state == 2)
      g.setBrush(getControlShadow());
    else
      g.setBrush(getControlHighlight());

    g.strokeLine(x+1, y+1, x+w-3, y+1);
    g.strokeLine(x+1, y+1, x+1, y+h-3);

    g.setBrush(getControlShadow());
    g.strokeLine(x+w-2, y+1, x+w-2, y+h-2);
    g.strokeLine(x+1, y+h-2, x+w-2, y+h-2);
  }

  public void paintBackground(Graphics g, BMenuBar bar)
  {
    double w = bar.getWidth();
    double h = bar.getHeight();

    g.setBrush(getControlBackground());
    g.fillRect(0, 0, w-1, h-1);
  }

//////////////////////////////////////////////////////////////////////////
// Statics
//////////////////////////////////////////////////////////////////////////

  static Point depressedOffset = new Point(1, 1);
  static Point normalOffset = new Point(0, 0);

  static
  {
    double itemH = 24;

    // The inset is the space left by the text in a 24-pixel item, halved and clamped between 5 and
    // 12. Example: text height 16 gives (24 - 16) / 2 = 4, raised to 5; height 12 gives 6.
    double vertPadding = Math.min(12, (itemH - Math.max(0, plainText.getHeight())) / 2);
    double normVertPadding = Math.max(vertPadding, 5);

    double normHorizPadding = 13;

    itemInsets = BInsets.make(normVertPadding,
                              normHorizPadding,
                              normVertPadding,
                              normHorizPadding);
  }

  /**
   * No initializer is given here, so the value set in the static block above is kept.
   */
  static BInsets itemInsets;
  static BInsets barInsets = BInsets.make(1.0, 1.0, 1.0, 1.0);
}
