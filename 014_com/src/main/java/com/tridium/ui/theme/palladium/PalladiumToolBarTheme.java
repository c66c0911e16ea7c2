package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.ToolBarTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BToolBar;

/**
 * PalladiumToolBarTheme is the Palladium theme for tool bars.
 */
public class PalladiumToolBarTheme
  extends PalladiumWidgetTheme
  implements ToolBarTheme
{
  public BInsets getInsets()
  {
    // One pixel on every side, shared by all instances through the static field.
    return insets;
  }

  public double getGap()
  {
    return 2;
  }


  /**
   * Returns the tool bar's scroll speed.
   */
  public double getScrollSpeed()
  {
    return 35;
  }

  public void paintBackground(Graphics g, BToolBar toolBar)
  {                                             

    // paint background of toolbar

    double x = 0;
    double y = 0;
    double w = toolBar.getWidth();
    double h = toolBar.getHeight();

    g.setBrush(this.getControlBackground());
    // One pixel is left unpainted on the right and bottom edges.
    g.fillRect(x, y, w-1, h-1);
  }


  static BInsets insets = BInsets.make(1.0,1.0,1.0,1.0);

}
