/*
 * Gives tool bars a one-pixel inset, a 2-pixel gap and a scroll speed of 35, and paints the whole
 * background with the shared control background color.
 */
package com.tridium.ui.theme.curium;

import com.tridium.ui.theme.ToolBarTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BToolBar;

public class CuriumToolBarTheme
  extends CuriumWidgetTheme
  implements ToolBarTheme
{

  @Override
  public BInsets getInsets()     { return insets; }
  @Override
  public double getGap()         { return gap; }
  @Override
  public double getScrollSpeed() { return scrollSpeed; }

  @Override
  public void paintBackground(Graphics g, BToolBar w)
  {
    double width = w.getWidth();
    double height = w.getHeight();
    g.setBrush(getControlBackground());
    // Width and height are reduced by one, so the last column and row of the bar are left
    // unfilled.
    g.fillRect(0, 0, width - 1, height - 1);
  }

  static BInsets insets = BInsets.make(1, 1, 1, 1);

  static final double gap         = 2;
  static final double scrollSpeed = 35;
}
