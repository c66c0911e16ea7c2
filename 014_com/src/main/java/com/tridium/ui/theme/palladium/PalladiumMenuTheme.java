/*
 * Paints the popup menu frame: a one-pixel foreground outline, then a filled interior with a
 * highlight and shadow bevel inside it.
 */
package com.tridium.ui.theme.palladium;

import com.tridium.ui.theme.MenuTheme;

import javax.baja.gx.BInsets;
import javax.baja.gx.Graphics;
import javax.baja.ui.BMenu;

/**
 * PalladiumMenuTheme.
 *
 */
public class PalladiumMenuTheme
  extends PalladiumWidgetTheme
    implements MenuTheme
{
  public BInsets getInsets() {return insets; }

  /**
   * 1.0 makes the frame fully opaque.
   */
  public float getFrameOpacity() {return 1.0f; }

  public void paintBackground(Graphics g, BMenu menu)
  {
    g.setBrush(getControlForeground());
    // The outline sits at 0..w-1, and the fill starts at 1, so the fill does not cover the
    // outline.
    g.strokeRect(0, 0, menu.getWidth()-1, menu.getHeight()-1);
    g.setBrush(getControlBackground());
    g.fillRect(1, 1, menu.getWidth()-2, menu.getHeight()-2);
    g.setBrush(getControlHighlight());
    g.strokeLine(1, 1, menu.getWidth()-3, 1);
    g.strokeLine(1, 1, 1, menu.getHeight()-3);
    g.setBrush(getControlShadow());
    g.strokeLine(menu.getWidth()-2, 1, menu.getWidth()-2, menu.getHeight()-2);
    g.strokeLine(1, menu.getHeight()-2, menu.getWidth()-2, menu.getHeight()-2);
  }

  /**
   * A three-pixel inset on each side keeps content clear of the outline and the bevel line.
   */
  static BInsets insets = BInsets.make(3, 3, 3, 3);
}
